package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerfLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Counts the TCP connections of this host by state (TIME_WAIT, CLOSE_WAIT, ESTABLISHED). The
 * counts come from /proc/net/tcp and /proc/net/tcp6 where they exist, otherwise from the
 * output of "netstat -an". The byte rates are filled in by the domain monitor.
 */
public class Netstat
{
	private static final String[] PROC_FILES = { "/proc/net/tcp", "/proc/net/tcp6" };

	// connection states as /proc/net/tcp writes them
	private static final int ST_ESTABLISHED = 0x01;
	private static final int ST_TIME_WAIT = 0x06;
	private static final int ST_CLOSE_WAIT = 0x08;

	public int m_joltBytesPerSec = 0;
	public int m_HTMLBytesPerSec = 0;

	private int m_nTimeWait = 0;
	private int m_nCloseWait = 0;
	private int m_nEstablished = 0;
	private String m_sLastError = null;

	public Netstat()
	{
	}

	/**
	 * Counts the connections again. On failure the counts are 0, getLastError() tells why and
	 * false is returned.
	 */
	public boolean refresh(IPSPerfLogger logger)
	{
		m_nTimeWait = 0;
		m_nCloseWait = 0;
		m_nEstablished = 0;
		m_sLastError = null;
		try
		{
			if (new File(PROC_FILES[0]).canRead())
			{
				for (int i = 0; i < PROC_FILES.length; i++)
				{
					if (new File(PROC_FILES[i]).canRead())
						readProcFile(PROC_FILES[i]);
				}
			}
			else
				runNetstat();
		}
		catch (Exception e)
		{
			m_nTimeWait = 0;
			m_nCloseWait = 0;
			m_nEstablished = 0;
			m_sLastError = "netstat failed: " + e;
			if (logger != null)
				logger.log(m_sLastError);
			return false;
		}
		if (logger != null && logger.isTracing())
			logger.trace("netstat: TIME_WAIT=" + m_nTimeWait + " CLOSE_WAIT=" + m_nCloseWait + " ESTABLISHED=" + m_nEstablished);
		return true;
	}

	private void readProcFile(String name) throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(name));
		try
		{
			// the first line holds the column titles
			String line = in.readLine();
			while ((line = in.readLine()) != null)
			{
				StringTokenizer st = new StringTokenizer(line);
				// sl, local_address, rem_address, st
				if (st.countTokens() < 4)
					continue;
				st.nextToken();
				st.nextToken();
				st.nextToken();
				count(Integer.parseInt(st.nextToken(), 16));
			}
		}
		finally
		{
			in.close();
		}
	}

	private void runNetstat() throws IOException, InterruptedException
	{
		Process p = new ProcessBuilder(new String[] { "netstat", "-an" }).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				StringTokenizer st = new StringTokenizer(line);
				while (st.hasMoreTokens())
				{
					String tok = st.nextToken();
					if ("ESTABLISHED".equals(tok))
						count(ST_ESTABLISHED);
					else if ("TIME_WAIT".equals(tok))
						count(ST_TIME_WAIT);
					else if ("CLOSE_WAIT".equals(tok))
						count(ST_CLOSE_WAIT);
				}
			}
		}
		finally
		{
			in.close();
		}
		if (p.waitFor() != 0)
			throw new IOException("netstat exited with " + p.exitValue());
	}

	private void count(int state)
	{
		switch (state)
		{
			case ST_ESTABLISHED:
				++m_nEstablished;
				break;
			case ST_TIME_WAIT:
				++m_nTimeWait;
				break;
			case ST_CLOSE_WAIT:
				++m_nCloseWait;
				break;
		}
	}

	public String getLastError()
	{
		return m_sLastError;
	}

	public int getNumTimeWait()
	{
		return m_nTimeWait;
	}

	public int getNumCloseWait()
	{
		return m_nCloseWait;
	}

	public int getNumEstablished()
	{
		return m_nEstablished;
	}

	public int getJoltBytesPerSec()
	{
		return m_joltBytesPerSec;
	}

	public int getHTMLBytesPerSec()
	{
		return m_HTMLBytesPerSec;
	}
}
