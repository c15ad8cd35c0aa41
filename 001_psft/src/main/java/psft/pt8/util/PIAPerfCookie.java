package psft.pt8.util;

import javax.servlet.http.Cookie;

/**
 * The state of a named performance trace, kept in a browser cookie. The value is the filter
 * level, a '.' and the cookie-escaped trace name, e.g. "3.My%20trace". A cookie without a trace
 * name carries an empty value and expires at once.
 */
public class PIAPerfCookie
{
	private static final Escaper ESCAPER = new Escaper(Escaper.COOKIE);

	private String m_sName;
	private String m_sDomain;
	private String m_sTraceName = "";
	private int m_nFilterLevel = 0;

	public PIAPerfCookie(String name, String domain)
	{
		m_sName = name;
		m_sDomain = domain;
	}

	public void setTraceName(String traceName)
	{
		m_sTraceName = (traceName == null) ? "" : traceName;
	}

	public String getTraceName()
	{
		return m_sTraceName;
	}

	public void setFilterLevel(int level)
	{
		m_nFilterLevel = level;
	}

	public int getFilterLevel()
	{
		return m_nFilterLevel;
	}

	public Cookie toCookie()
	{
		String value = "";
		if (m_sTraceName.length() > 0)
			value = new StringBuffer().append(m_nFilterLevel).append('.').append(ESCAPER.escape(m_sTraceName)).toString();
		Cookie c = new Cookie(m_sName, value);
		c.setPath("/");
		if (m_sDomain != null && m_sDomain.length() > 0)
			c.setDomain(m_sDomain);
		// an empty trace removes the cookie from the browser
		if (value.length() == 0)
			c.setMaxAge(0);
		return c;
	}

	/**
	 * Reads the trace from the cookie's value. A value that is not "level.name" gives no trace.
	 */
	public void fromCookie(Cookie c)
	{
		m_sTraceName = "";
		m_nFilterLevel = 0;
		String value = (c == null) ? null : c.getValue();
		if (value == null)
			return;
		int dot = value.indexOf('.');
		if (dot <= 0)
			return;
		try
		{
			int level = Integer.parseInt(value.substring(0, dot));
			m_sTraceName = ESCAPER.unescape(value.substring(dot + 1));
			m_nFilterLevel = level;
		}
		catch (RuntimeException e)
		{
			m_sTraceName = "";
		}
	}
}
