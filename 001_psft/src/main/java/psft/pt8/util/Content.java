package psft.pt8.util;

import java.io.Serializable;

/**
 * The bytes of a response as they were sent, with their Content-Encoding ("gzip", "compress" or
 * null for plain bytes) and content type (null when not known).
 */
public class Content implements Serializable
{
	private byte[] m_data;
	private String m_sEncoding;
	private String m_sContentType;

	public Content(byte[] data, String encoding, String contentType)
	{
		m_data = data;
		m_sEncoding = encoding;
		m_sContentType = contentType;
	}

	public byte[] getData()
	{
		return m_data;
	}

	public String getEncoding()
	{
		return m_sEncoding;
	}

	public String getContentType()
	{
		return m_sContentType;
	}
}
