/*
 * Base for request/reply services: joaRequestService clears the session's messages, runs the
 * inherited request, and turns a pending error, IO failure or service failure into a JOAException.
 */
package psft.pt8.joa;

import bea.jolt.ApplicationException;
import bea.jolt.ServiceException;

import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;

abstract class JOAService extends NetReqRepSvc
{

	public JOAService(Session session, String sName) throws IOException
	{
		super(session.getSession(), sName);
		m_session = session;
		setMessageHandler(session);
	}
	
	/**
	 * Direct calls are refused so that every request goes through joaRequestService.
	 */
	public void requestService() throws IOException, ServiceException
	{
		throw new UnsupportedOperationException("requestService() has been replaced w/ joaRequestService()");
	}
	
	public void joaRequestService() throws JOAException
	{
		try
		{
			m_session.clearMessages();
			super.requestService();
			// Throw a new exception on standard errors.
			if (m_session.m_bErrorPending)
				throw new JOAException(m_session.getPSMessages().item(0L).getText());
		}
		catch (ApplicationException ae)
		{
			handleMessages();
			// Application exceptions are rethrown unchanged once messages are handled.
			throw ae;
		}
		catch (IOException ioe)
		{
			handleMessages();
			throw new JOAException(ioe);
		}
		catch (ServiceException se)
		{
			// Service failures are wrapped without handling messages.
			throw new JOAException(se);
		}
	}

	protected Session getJOASession()
	{
		return m_session;
	}


	private Session m_session;
	
}
