package psft.pt8.joa;

import java.io.IOException;

public class JOAException extends Exception
{
	/**
	 * The localized text is fetched through a new CISessionSvc. Any IOException or JOAException
	 * during the lookup falls back to sDefault.
	 */
	public JOAException(Session session, int nMessageSet, int nMessageNumber, String sDefault, String[] args)
	{
		// Attempt to load the properly localized message.  If exceptions occur
		// while getting the message text, then just use the default message text
		// passed by the programmer.
		try
		{
			CISessionSvc service = new CISessionSvc(session);
			m_sMessage = service.getMessage(nMessageSet, nMessageNumber, sDefault, args);
		}
		catch (IOException e)
		{
			m_sMessage = sDefault;
		}
		catch (JOAException e)
		{
			m_sMessage = sDefault;
		}
	}

	public JOAException(String sMsg)
	{
		m_sMessage = sMsg;
	}

	public JOAException(Throwable t)
	{
		// Only the message of t is kept, not t itself.
		m_sMessage = t.getMessage();
	}

	public String getMessage()
	{
		return m_sMessage;
	}

	String m_sMessage;

}
