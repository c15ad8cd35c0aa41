package psft.pt8.joa;

import bea.jolt.ApplicationException;
import bea.jolt.JoltException;

import java.io.IOException;
import java.io.Serializable;

import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetService;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.ReadStream;
import psft.pt8.net.ServiceMessageHandler;

/**
 * Connection of a component interface client to the application server. It wraps one NetSession,
 * keeps the LoginInfo to log on again after a failed call, and collects the messages the server
 * sends with each reply: an error message makes the pending call fail with its text.
 */
public class Session implements ServiceMessageHandler, Serializable
{
	/**
	 * Style of an SMM message: 0 is an error, 1 a warning, any other value is informational.
	 */
	public static final int MSG_ERROR = 0;
	public static final int MSG_WARNING = 1;

	public Session()
	{
	}

	/**
	 * Logs on to the server list sServerURL ("//host:port", comma list allowed) with an operator
	 * id and password.
	 */
	public void connect(String sServerURL, String sOprId, String sPswd) throws JOAException
	{
		LoginInfo li = new LoginInfo(NetSession.getServerURL(sServerURL), sOprId, sPswd, null, true);
		try {
			m_netSession = new NetSession(li, null);
		} catch (IOException e) {
			throw new JOAException("Unable to connect to " + sServerURL + ": " + e.getMessage());
		} catch (JoltException e) {
			throw new JOAException("Unable to connect to " + sServerURL + ": " + e);
		} catch (ApplicationException e) {
			throw new JOAException("Unable to connect to " + sServerURL + ": " + e);
		}
		m_loginInfo = li;
	}

	/**
	 * Logs on again with the LoginInfo of the last successful connect; a failed call may have
	 * ended the NetSession.
	 */
	public void connect() throws JOAException
	{
		if (m_netSession == null || m_loginInfo == null)
			throw new JOAException("Session is not connected");
		try {
			m_netSession.connect(m_loginInfo);
		} catch (IOException e) {
			throw new JOAException("Unable to reconnect: " + e.getMessage());
		} catch (JoltException e) {
			throw new JOAException("Unable to reconnect: " + e);
		} catch (ApplicationException e) {
			throw new JOAException("Unable to reconnect: " + e);
		}
	}

	/**
	 * Logs off; the session can't be used again until the next connect.
	 */
	public void disconnect()
	{
		if (m_netSession != null)
			m_netSession.endSession(true);
		m_netSession = null;
		m_loginInfo = null;
	}

	/**
	 * Component interface of that name, not yet instantiated: set its keys, then call get, create
	 * or find.
	 */
	public Object getComponent(String sName) throws JOAException
	{
		checkConnected();
		return CI.getComponent(this, sName);
	}

	public INamespace getNamespace(String sName) throws JOAException
	{
		checkConnected();
		try {
			return new CISessionSvc(this).getNamespace(sName);
		} catch (IOException e) {
			throw new JOAException(e);
		}
	}

	public String getExplainText(int nMsgSet, int nMsgNum) throws JOAException
	{
		checkConnected();
		try {
			return new CISessionSvc(this).getExplainText(nMsgSet, nMsgNum);
		} catch (IOException e) {
			throw new JOAException(e);
		}
	}

	public String sendSynchronizationRequest(String sRequest) throws JOAException
	{
		checkConnected();
		try {
			return new CISessionSvc(this).sendSynchronizationRequest(sRequest);
		} catch (IOException e) {
			throw new JOAException(e);
		}
	}

	private void checkConnected() throws JOAException
	{
		if (m_netSession == null)
			throw new JOAException("Session is not connected");
	}

	public NetSession getSession()
	{
		return m_netSession;
	}

	/**
	 * Messages of the latest request.
	 */
	public PSMessageCollection getPSMessages()
	{
		return m_messages;
	}

	/**
	 * Forgets the messages and pending flags of the previous request.
	 */
	void clearMessages()
	{
		m_messages.deleteAll();
		m_bErrorPending = false;
		m_bWarningPending = false;
	}

	/**
	 * Added to every index a caller passes: 0 for 0-based callers, -1 for 1-based callers.
	 */
	public int getIndexOffset()
	{
		return m_nIndexOffset;
	}

	public void setIndexOffset(int nIndexOffset)
	{
		m_nIndexOffset = nIndexOffset;
	}

	public boolean getDecorateObjects()
	{
		return m_bDecorateObjects;
	}

	/**
	 * When set, the server returns values as stored instead of formatted.
	 */
	public boolean getSuspendFormatting()
	{
		return m_bSuspendFormatting;
	}

	/**
	 * The value itself unless this session decorates objects.
	 */
	public Object decorate(Object o)
	{
		if (!m_bDecorateObjects)
			return o;
		return decorateObject(o);
	}

	/**
	 * The value itself: no decorator is installed.
	 */
	public static Object decorateObject(Object o)
	{
		return o;
	}

	/**
	 * Collects SMM "Text" frames (int style, str text, str title) and "Catalog" frames (int style,
	 * int message set, int message number, str text, str title). Other types are not handled.
	 */
	public boolean messageReceived(String sType, ReadFrame frame, NetService svc) throws IOException
	{
		int nStyle;
		String sText;
		if ("Text".equals(sType)) {
			ReadStream stream = frame.getFirstStream(null);
			nStyle = stream.getInt();
			sText = stream.getString();
		} else if ("Catalog".equals(sType)) {
			ReadStream stream = frame.getFirstStream(null);
			nStyle = stream.getInt();
			stream.getInt(); // message set
			stream.getInt(); // message number
			sText = stream.getString();
		} else
			return false;
		m_messages.add(new PSMessage(sText));
		if (nStyle == MSG_ERROR)
			m_bErrorPending = true;
		else if (nStyle == MSG_WARNING)
			m_bWarningPending = true;
		return true;
	}

	boolean m_bErrorPending = false;
	boolean m_bWarningPending = false;

	private NetSession m_netSession;
	private LoginInfo m_loginInfo;
	private PSMessageCollection m_messages = new PSMessageCollection();
	private int m_nIndexOffset = 0;
	private boolean m_bDecorateObjects = false;
	private boolean m_bSuspendFormatting = false;
}
