package psft.pt8.util;

import java.io.Serializable;

/**
 * The user, session and client address of one request, for the performance monitor contexts.
 */
public class PIAPerfEnv implements Serializable
{
	private String m_sOperId;
	private String m_sSessionId;
	private String m_sClientIP;

	public PIAPerfEnv(String operId, String sessionId, String clientIP)
	{
		m_sOperId = operId;
		m_sSessionId = sessionId;
		m_sClientIP = clientIP;
	}

	public String getOPERID()
	{
		return m_sOperId;
	}

	public String getSessionID()
	{
		return m_sSessionId;
	}

	public String getClientIP()
	{
		return m_sClientIP;
	}
}
