package psft.pt8.joa;

import java.io.IOException;
import java.util.Set;

import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/*
CISESSIONSVC.JAVA
CISession Service
*/


class CISessionSvc
	extends JOAService
{

	/**
	 * These fields carry one call's state from the public method into serializeRequest and
	 * deserializeReply, so concurrent calls on one instance would overwrite each other.
	 */
	private int		m_msgCmd;					// Cmd to execute
	private String	m_sComponentName;			// Compname GetComponent()
	private int		m_nMsgSetNum;				// Msgset in MessageGet()
	private int		m_nMsgNum;					// Msgnum in MessageGet()
	private String	m_sDefault;					// Default msgtext
	private String[] m_args;					// Parms for MessageGet()
	private CI		m_ciResult;					// GetComponent() result
	private String	m_sResult;					// Some msg result
	private INamespace m_nsResult;				// Namespace() result

// Service names and operation numbers
	static final String SESSION_SERVICE = "PSSession";
	static final String SESSION_REQUEST = "PSSessionReq";
	static final String SESSION_REPLY = "PSSessionReply";
	static final int OP_GetComponent = 2;
	static final int OP_FindComponents = 3;
	static final int OP_GetExplainText = 5;
	static final int OP_GetMessage = 6;
	static final int OP_GetNamespace = 7;
	static final int OP_SendSyncRequest = 8;

	public CISessionSvc(Session session) throws IOException {
		super(session, CISessionSvc.SESSION_SERVICE);
		
	}

	/*
	GetComponent(sComponent)
	requests the component and builds a CI from the returned shape.
	*/
	public CI getComponent(String sComponentName)
		throws IOException, JOAException
	{
		m_msgCmd = OP_GetComponent;
		m_sComponentName = sComponentName;
		joaRequestService();
		return m_ciResult;
	}

	public CI findComponents()
		throws IOException, JOAException
	{
		m_msgCmd = OP_FindComponents;
		return null;
	}

	public String getExplainText(int nMsgSet, int nMsg)
		throws IOException
	{
		try
		{
			m_msgCmd = OP_GetExplainText;
			m_nMsgSetNum = nMsgSet;
			m_nMsgNum = nMsg;
			joaRequestService();
		}
		catch(JOAException joae)
		{
			// do nothing
		}
		// Any JOAException is swallowed, so the result may be null or text left over from an
		// earlier call.
		return m_sResult;
	}

	public String getMessage(int nMsgSetNum, int nMsgNum, String sDefaultMsg, String[] args)
		throws IOException, JOAException
	{
		m_msgCmd = OP_GetMessage;
		m_nMsgSetNum = nMsgSetNum;
		m_nMsgNum = nMsgNum;
		m_sDefault = sDefaultMsg;
		m_args = args;
		joaRequestService();
		return m_sResult;
	}

	public INamespace getNamespace(String sNamespace)
		throws IOException, JOAException
	{
		try
		{
			m_msgCmd = OP_GetNamespace;
			m_sDefault = sNamespace;
			joaRequestService();
			return m_nsResult;
		}
		catch(Exception joae)
		{
			// if there are pending errors from get namespace, they must be ignored
			getJOASession().m_bErrorPending = false;
			getJOASession().m_bWarningPending = false;
			return m_nsResult;
		}
	}


	public String sendSynchronizationRequest(String sRequest)
		throws IOException, JOAException
	{
		m_msgCmd = OP_SendSyncRequest;
		m_sDefault = sRequest; //  Hijack m_sDefault for request string param
		joaRequestService();
		return m_sResult;
	}

	public void serializeRequest()
		throws IOException
	{
		super.serializeRequest();

		// The buffer defaults to 1024; for messages with args it is 128 plus the lengths of the
		// default text and each arg, e.g. 20 + 5 + 7 gives 160. Here m_sDefault and every arg must
		// be non-null.
		int iBufferSize = 1024;
		if (m_msgCmd == OP_GetMessage && m_args != null) {
			iBufferSize = 128 + m_sDefault.length();
			for (int i = 0; i < m_args.length; ++i)
				iBufferSize += m_args[i].length();
		} 

		WriteStream stream = createWriteStream(SESSION_REQUEST, iBufferSize);

		stream.putInt(m_msgCmd);

		switch (m_msgCmd)
		{
			// Both commands send the component name as their only payload.
			case OP_GetComponent :
			case OP_FindComponents :
				stream.putString(m_sComponentName);
				break;

			case OP_GetExplainText :
				stream.putInt(m_nMsgSetNum);
				stream.putInt(m_nMsgNum);
				break;

			case OP_GetMessage :
				stream.putInt(m_nMsgSetNum);
				stream.putInt(m_nMsgNum);
				// The count covers the default text plus the args, e.g. two args give 3.
				if (m_args != null)
					stream.putInt(m_args.length + 1);
				else
					stream.putInt(1);
				stream.putString(m_sDefault);

				/* The following code traverses the string array */
				/* and puts each of the strings on the stream. */
				if (m_args != null) {
					for (int n = 0; n < m_args.length; ++n)
						stream.putString(m_args[n]);
				}
				break;


			case OP_GetNamespace :
				stream.putString(m_sDefault); 
				break; 

			case OP_SendSyncRequest :
				stream.putString(m_sDefault);
		}

		stream.commitToParent();

	}

	public void deserializeReply()
		throws IOException
	{
		ReadStream stream = getFirstStream(SESSION_REPLY);
		// The leading int is read and discarded; it must be consumed to reach the payload.
		stream.getInt();

		// Commands without a case leave every result field unchanged.
		switch (m_msgCmd)
		{
			case OP_GetComponent :

				// Read the shape and its authorized methods
				Set setAuthorizedMethods = null;
				// The shape name string is read before the shape. A JOAException becomes an
				// IOException because this method declares only IOException.
				try { setAuthorizedMethods = CI.deserializeShape(stream, getJOASession(), stream.getString()); }
				catch (JOAException joae) { throw new IOException(joae.getMessage()); }

				// Construct a CI with authorized methods
				m_ciResult = new CI(getJOASession(), m_sComponentName, setAuthorizedMethods);
				break;

			case OP_GetNamespace :
				// The namespace is built with the name that was sent in m_sDefault.
				m_nsResult = new Namespace(getJOASession(), m_sDefault, stream); 
				break; 

			case OP_GetExplainText:
			case OP_GetMessage:
			case OP_SendSyncRequest:
			{
				m_sResult = stream.getString();
				break;
			}
		}
	}

}
