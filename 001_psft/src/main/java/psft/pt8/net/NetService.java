package psft.pt8.net;

import bea.jolt.JoltException;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltRepository;
import bea.jolt.JoltSession;
import bea.jolt.ServiceException;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Base class for services sent to the application server: it holds the
 * send and receive buffers and drives serialize, send, deserialize and
 * message handling.
*/
public abstract class NetService 
{         
	/**
	 * Result of handleMessages from the most recent requestService.
	 */
	boolean msgHandled = false;
	
	protected int m_TimeOutStatus;
	protected int nRC;	
	protected int messageRC;
	protected SendBuf SendBuf;			// The send buf, for marshalling message items into byte arrays
	protected RecvBuf RecvBuf;		

	/**
	 * Static, so the repository is cached once for every service instance and subclass.
	 */
	protected static boolean servicesCached = false;
	/**
	 * A distinct object from new Integer, not a shared boxed value, so no other code holds this
	 * lock.
	 */
	private static Integer   mutex = new Integer(0);

	public NetService() throws IOException
	{
		reset( null );
	}
	
	/**
	  * This method must be used to reset the message state ready for message resend (reuse).  
	  */
	public void reset( SendBuf newSendBuf ) throws IOException
	{
		// -1 until a reply's return code is read.
		this.nRC = -1;

		if ( null == newSendBuf )
			SendBuf = new SendBuf( 64 );
		else
			SendBuf = newSendBuf;
		RecvBuf = null;
	}

	/**
	  * This method will commence the sending of the service. The request (in the SendBuf)
	  * will be sent to the appropriate application server. requestService will halt execution of the 
	  * calling activity until the server responds.
	  * <p>
	  * <b> See Also: </b> {@link psft.pt8.net.NetSession }
	  */
	protected abstract void sendRequest() throws JoltException, IOException;

	/**
	 * The order is fixed: serialization writes into SendBuf before sending, and deserializeReply
	 * and handleMessages read the RecvBuf that sendRequest stored.
	 */
	public void requestService() throws IOException, ServiceException	
	{
		cacheRepositoryServices();

		NetUtils.setLastAccessTime();

        //Serialize the request
        serializeRequest();

        //Send the request to the server
        sendRequest();
        
        //Get the return code 
        this.getReturnCode();

        //Deserialize the reply
        deserializeReply();

		//Handle messgaes
		msgHandled = handleMessages();

	}
	
	public boolean getMsgHandled()
	{
		return msgHandled;
	}
	
	/**
	  * This method returns the NetSession
	  * <p>
	  * <b> See Also: </b> {@link psft.pt8.net.NetSession }
	  */
	public abstract NetSession getSession();
	
	/**
	  * This method requests the service definitions in bulk from the
	  * Jolt repository and caches them once for all calls.
	  */
	protected void cacheRepositoryServices()
	{				
		if (servicesCached)
			return;

		synchronized (mutex)
		{
			// Checked again under the lock so only one thread queries and installs the
			// definitions.
			if (servicesCached)
				return;
			
			// grab session
			NetSession sess = getSession();
			JoltSession session;
	
			// Without a Jolt session the flag stays false and the next request tries again.
			if (sess == null || (session = sess.getJoltSession()) == null)
				return;
	
			try
			{
			JoltRemoteService svc = new JoltRemoteService(".GETALL", session);
		
			svc.setString("PATTERN", "SVC/[A-Z]*");
			svc.call(null);
			
			int repCount = svc.getOccurrenceCount("REPVALUE");
			String[] defs = new String[repCount];
			
			for (int i = 0; i < repCount; ++i)
				defs[i] = svc.getStringItemDef("REPVALUE", i, null);
			
			JoltRepository rep = session.getRepository();
			rep.setCache(getRepositoryEnumerator(defs));
	
			}
			finally
			{
			// The session is released after the query so the request that follows can use it.
			sess.releaseSession();
			}
			
			// The flag is set only after the cache is installed. If the call throws, a later
			// request repeats the whole query.
			servicesCached = true;
		} 
	}
	
	// helper method for caching services
	protected Enumeration getRepositoryEnumerator(final Object[] defs)
	{
		// Walks the given array in order without copying it.
		return new Enumeration()
		{
			int count = 0;
			
			public boolean hasMoreElements()
			{
				return (count < defs.length);
			}

			public Object nextElement()
			{
				Object temp = defs[count];
				++count;
				
				return temp;
			}
		};
	}	

	/**
	 * This method allows msg users to determine if a msg time out has occured.
	  */
	public int getTimeOutStatus()
	{
		return m_TimeOutStatus;
	}

    /**
      * This method can be used when the send service call has returned without error to
      * determine whether a E_SUCCESS status is returned by the application server
      */
    public int getReturnCode() 
	{ 
		return nRC; 
	}
    
	/**
	* Stores the message return code returned from the appserver.
	* 
	* @param code			(int) return code from appserver.
	*/
	public void setMessageReturnCode(int code) { messageRC = code; }
	
	/**
	* Returns the value set in setMessageReturnCode.
    * @return int
	*/
	public int getMessageReturnCode() { return messageRC; }
	
	protected abstract void deserializeReply() throws IOException;
    
	protected abstract void serializeRequest() throws IOException;

	/**
	* This method handles messages returned in the reply buffer and
	* returns whether a message was handled.
	 */
	protected abstract boolean handleMessages();
}
