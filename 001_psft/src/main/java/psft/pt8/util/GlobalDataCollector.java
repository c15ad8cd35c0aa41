package psft.pt8.util;

/**
 * Web server wide counters shared by all domain monitors: monitors, user sessions, busy threads
 * and the Jolt and HTML byte totals since the last reset.
 */
public class GlobalDataCollector
{
	private int m_nMonitors = 0;
	private int m_nSessions = 0;
	private int m_nThreadBusy = 0;
	private long m_lJoltBytes = 0;
	private long m_lHTMLBytes = 0;

	public synchronized void addMonitor()
	{
		++m_nMonitors;
	}

	public synchronized int getMonitorCount()
	{
		return m_nMonitors;
	}

	public synchronized void sessionCreated()
	{
		++m_nSessions;
	}

	/**
	 * The count never goes below 0, since sessions created before the monitor started are not
	 * counted.
	 */
	public synchronized void sessionDestroyed()
	{
		if (m_nSessions > 0)
			--m_nSessions;
	}

	public synchronized int getSessionCount()
	{
		return m_nSessions;
	}

	public synchronized int threadBusy()
	{
		return ++m_nThreadBusy;
	}

	public synchronized int threadFree()
	{
		if (m_nThreadBusy > 0)
			--m_nThreadBusy;
		return m_nThreadBusy;
	}

	public synchronized int getThreadBusy()
	{
		return m_nThreadBusy;
	}

	public synchronized void updateJoltByteCount(int count)
	{
		m_lJoltBytes += count;
	}

	public synchronized void updateHTMLByteCount(int count)
	{
		m_lHTMLBytes += count;
	}

	/**
	 * Returns the Jolt bytes counted since the last reset and starts again from 0.
	 */
	public synchronized long resetJoltByteCount()
	{
		long ret = m_lJoltBytes;
		m_lJoltBytes = 0;
		return ret;
	}

	public synchronized long resetHTMLByteCount()
	{
		long ret = m_lHTMLBytes;
		m_lHTMLBytes = 0;
		return ret;
	}
}
