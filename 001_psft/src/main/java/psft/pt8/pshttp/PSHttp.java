package psft.pt8.pshttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP(S) request made by PSHttpFactory: set the method and headers, send the body, then read
 * the response code and body. The request property "PSTimeout" is not sent; it is the connect and
 * read timeout in milliseconds.
 */
public class PSHttp
{
	private final URL url;
	private final Proxy proxy;
	private final SSLSocketFactory sslFactory;

	private String method = "GET";
	private final Map props = new LinkedHashMap();
	private int timeout = 0;

	private HttpURLConnection conn = null;
	private InputStream in = null;

	PSHttp(URL url, Proxy proxy, SSLSocketFactory sslFactory)
	{
		this.url = url;
		this.proxy = proxy;
		this.sslFactory = sslFactory;
	}

	public void setRequestMethod(String method)
	{
		this.method = method;
	}

	public void setRequestProperty(String name, String value)
	{
		if ("PSTimeout".equalsIgnoreCase(name))
		{
			try
			{
				timeout = Integer.parseInt(value.trim());
			}
			catch (NumberFormatException x)
			{
				timeout = 0;
			}
			return;
		}
		props.put(name, value);
	}

	/**
	 * Opens the connection and sends the request with data as its body (none when null).
	 */
	public void send(byte[] data) throws IOException
	{
		conn = (HttpURLConnection) url.openConnection(proxy);
		if (sslFactory != null && conn instanceof HttpsURLConnection)
			((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		for (Iterator it = props.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			conn.setRequestProperty((String) e.getKey(), (String) e.getValue());
		}
		try
		{
			if (data != null)
			{
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			else
			{
				conn.connect();
			}
		}
		catch (IOException x)
		{
			PSHttpFactory.debug(method + " " + url + " failed: " + x);
			disconnect();
			throw x;
		}
	}

	public int getResponseCode() throws IOException
	{
		return connection().getResponseCode();
	}

	public String getResponseMessage() throws IOException
	{
		return connection().getResponseMessage();
	}

	/**
	 * The response body; for an error code, the error body (empty when the server sent none).
	 */
	public InputStream getCurrentInputStream() throws IOException
	{
		if (in == null)
		{
			HttpURLConnection c = connection();
			if (c.getResponseCode() >= 400)
			{
				in = c.getErrorStream();
				if (in == null)
					in = new java.io.ByteArrayInputStream(new byte[0]);
			}
			else
			{
				in = c.getInputStream();
			}
		}
		return in;
	}

	/**
	 * Reads the rest of the response body and closes it.
	 */
	public byte[] getContent() throws IOException
	{
		InputStream is = getCurrentInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		try
		{
			for (int n; (n = is.read(b)) != -1;)
				buf.write(b, 0, n);
		}
		finally
		{
			is.close();
		}
		return buf.toByteArray();
	}

	public void disconnect()
	{
		if (conn != null)
		{
			conn.disconnect();
			conn = null;
		}
		in = null;
	}

	private HttpURLConnection connection() throws IOException
	{
		if (conn == null)
			send(null);
		return conn;
	}
}
