package psft.pt8.util;

import java.io.Serializable;

/**
 * The bytes of a response as they were sent (encoding is their Content-Encoding, "gzip", "compress"
 * or null for plain bytes, and is not kept), with their content type (null when not known).
 */
public class Content implements Serializable
{
	private byte[] m_data;
	private String m_sContentType;

	public Content(byte[] data, String encoding, String contentType)
	{
		m_data = data;
		m_sContentType = contentType;
	}

	public byte[] getData()
	{
		return m_data;
	}

	public String getContentType()
	{
		return m_sContentType;
	}
}
