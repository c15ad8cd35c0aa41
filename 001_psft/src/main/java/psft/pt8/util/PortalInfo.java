package psft.pt8.util;

import java.io.IOException;
import java.io.Serializable;

import psft.pt8.net.WriteStream;

/**
 * The portal a page is shown in: its registry name and host node, and for a pagelet its name,
 * whether it sits on the home page and the portal servlet URI.
 */
public class PortalInfo implements Serializable
{
	private String m_sPortalName = null;
	private String m_sPortalHostNode = null;
	private boolean m_bHPPagelet = false;
	private String m_sPgltName = null;
	private String m_sPortalServletURI = null;

	public PortalInfo()
	{
	}

	public PortalInfo(String registryName, String hostNode)
	{
		m_sPortalName = registryName;
		m_sPortalHostNode = hostNode;
	}

	public String getPortalName()
	{
		return m_sPortalName;
	}

	public String getPortalHostNode()
	{
		return m_sPortalHostNode;
	}

	public void setHPPagelet(boolean bHPPagelet)
	{
		m_bHPPagelet = bHPPagelet;
	}

	public boolean isHPPagelet()
	{
		return m_bHPPagelet;
	}

	public void setPgltName(String pgltName)
	{
		m_sPgltName = pgltName;
	}

	public String getPgltName()
	{
		return m_sPgltName;
	}

	public void setPortalServletURI(String uri)
	{
		m_sPortalServletURI = uri;
	}

	public String getPortalServletURI()
	{
		return m_sPortalServletURI;
	}

	/**
	 * Writes, in this order: portal name, host node, pagelet name, home page pagelet flag (1/0)
	 * and portal servlet URI. Missing names are written as "".
	 */
	public void serialize(WriteStream stream) throws IOException
	{
		stream.putString(nullToEmpty(m_sPortalName));
		stream.putString(nullToEmpty(m_sPortalHostNode));
		stream.putString(nullToEmpty(m_sPgltName));
		stream.putInt(m_bHPPagelet ? 1 : 0);
		stream.putString(nullToEmpty(m_sPortalServletURI));
	}

	private static String nullToEmpty(String s)
	{
		return (s == null) ? "" : s;
	}
}
