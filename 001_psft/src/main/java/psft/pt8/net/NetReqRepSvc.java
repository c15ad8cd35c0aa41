package psft.pt8.net;

import bea.jolt.ApplicationException;
import bea.jolt.JoltException;
import bea.jolt.JoltRemoteService;
import bea.jolt.ServiceException;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import psft.pt8.clearlist.CClearlistManager;
import psft.pt8.clearlist.ClearlistMessageHandler;
import psft.pt8.gen.Constants;
import psft.pt8.gen.Logger;
import psft.pt8.io.PSDebugDumpFileStream;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PerfDomainMonitor;

/**
 * A request/reply Jolt service sent to the DrariRex Application Server.
 * The request is serialized into the send buffer, sent through Jolt, and the
 * reply is kept in the receive buffer for deserialization and message handling.
 * <p>
 * Sub classes of this class should implement all business object specific serialization and
 * deserialization methods.
*/
public abstract class NetReqRepSvc extends NetService implements Constants, ND
{
	protected String sSvcName;				// The Jolt Service Name
	protected NetSession ssnView;		// A reference to the NetSession class that owns this request
	protected JoltRemoteService joltService;		// The Jolt remote service of the last call

	protected ServiceMessageHandler messageHandler = null; //It is not null if NetMsx is created for regular user transaction

	protected String userLanguage;
	protected String userTimeZone;

    private Logger				log                 = null;
    private boolean             retryFailedRequest  = true;
    /**
     * Shared by all instances: the size of the last CTX stream, floored at 256. The next request
     * starts its CTX and perfmon streams at twice this, so a 100-byte CTX gives lastSize 256 and
     * an initial capacity of 512.
     */
    static int                  lastSize            = 1024;
	private IPSPerf m_perf = null;
    private PIAPerfEnv m_perfEnv = null;
    /**
     * Status passed to the perf transaction's stop: 1 after a successful send, 3 on each failure
     * path, otherwise the starting value.
     */
    private int  m_nPerfStatus = 4;
    /**
     * Set when the second attempt starts. requestService then counts the sent bytes twice.
     */
    private boolean m_bPerfCallRetried = false;
    /**
     * Text accumulated over failures and retries and passed to the perf transaction's stop.
     */
    private String m_sPerfData = "";
    private CClearlistManager m_clearListManager;	
	

	public static final String LAST_CONNECTED = "Application Server last connected ";
	public static final String NO_APPSERVER = "No available Application Server to connect to";

	public NetReqRepSvc(NetSession ssn, String svcName, IPSPerf perf, PIAPerfEnv perfenv) throws IOException 
	{
	  this(ssn, svcName);
	  setPSPerf(perf); 
	  setPSPerfEnv(perfenv);
	}

	/**
	 * The message handler comes from the session's "DefaultMessageHandler" object. With a null
	 * session it stays null, and handleMessages then returns false without dispatching.
	 */
	public NetReqRepSvc(NetSession ssn, String svcName) throws IOException
	{
		sSvcName = svcName;
		ssnView = ssn;
		joltService = null;
		if (ssn != null)
		{
			messageHandler = (ServiceMessageHandler) ssn.getAssociatedObject("DefaultMessageHandler");
		}
		log = Logger.getSingleton();
	}

	public void setMessageHandler(ServiceMessageHandler messageHandler)
	{
		this.messageHandler = messageHandler;
	}
	/**
	 * Wraps the current handler once. Later calls leave an existing ClearlistMessageHandler as is,
	 * so it is never wrapped twice.
	 */
	public void SetClearlistMessageHandler()
	{
		if(!(messageHandler instanceof ClearlistMessageHandler))
		{
			this.messageHandler = new ClearlistMessageHandler(messageHandler);
		}
	}		

	public NetSession getSession()
	{
		return ssnView;	
	}	

	public WriteFrame createWriteFrame( String service, int defaultFrameSize ) throws IOException
	{
	   return( new WriteFrame( SendBuf, service, defaultFrameSize ) );
	}	

	public WriteStream createWriteStream( String service, int defaultStreamSize ) throws IOException
	{
	   // A null service name creates a stream without a service name.
	   if ( null == service )
	     return(new WriteStream( SendBuf, defaultStreamSize ));
	   else
	   	 return( new WriteStream( SendBuf, service, defaultStreamSize ) );
	}	

    public ReadFrame getFirstFrame(String service) throws IOException
    {
	  return( RecvBuf.getFirstFrame( service ) );
	}
    
    public String subClassName()
    {
    	return RecvBuf.subClassName();
    }

    public ReadStream getFirstStream(String service) throws IOException
    {
	  return( RecvBuf.getFirstStream( service ) );
	}

    public ReadFrame getNextFrame(String service) throws IOException
    {
	  return( RecvBuf.getNextFrame( service ) );
	}

    public ReadStream getNextStream(String service) throws IOException
    {
	  return( RecvBuf.getNextStream( service ) );
	}


    public ReadFrame getFirstFrame() throws IOException
    {
	  return( RecvBuf.getFirstFrame( ) );
	}

    public ReadStream getFirstStream() throws IOException
    {
	  return( RecvBuf.getFirstStream( ) );
	}

    public ReadFrame getNextFrame() throws IOException
    {
	  return( RecvBuf.getNextFrame( ) );
	}

    public ReadStream getNextStream() throws IOException
    {
	  return( RecvBuf.getNextStream( ) );
	}

	/**
	  * Sends the request while holding the session lock and, when a
	  * performance monitor is set, records the call as a perf transaction.
	  */
	public void requestService() throws IOException, ServiceException	
	{
		IPSPerfTrans perftrans = null;
		IPSPerfTransInst transinst = null;
		IPSPerfParams		p = null;
		IPSPerfContexts		c = null;
		// The whole serialize, send, deserialize and message cycle holds the session lock, so
		// requests on one session never overlap. ssnView must not be null here.
		synchronized(ssnView)
		{
			try
			{
	            if(getPSPerf() != null)
	            {
	              perftrans = getPSPerf().newTransaction( 1, 115, 20 );
	              p = perftrans.newParams();
	              c = perftrans.newContexts();
	              PIAPerfEnv piaenv = null;
	              if(getPSPerfEnv() instanceof PIAPerfEnv)
	                piaenv = (PIAPerfEnv) getPSPerfEnv();
	              if(piaenv != null)
	              {
	                c.set( 0, 3, piaenv.getSessionID());
	                c.set( 1, 2, piaenv.getClientIP());
	              }
	              c.set( 2, 6, sSvcName);

	              transinst = perftrans.start( p, c, null );  //timer starts
	            }
          	    // Runs inside the perf timer, so the measured time covers serialization and
          	    // message handling as well as the Jolt call.
          	    super.requestService();
         	}
         	finally
         	{
              // This runs even when the call throws, so failed calls are recorded too, with status
              // 3 set by sendRequest.
              if(transinst != null)
              {  //Record some statistical information during the Jolt transaction
	              // Each counter has its own try so one failure cannot skip the rest or the stop.
	              // For example, RecvBuf is still null when no reply was read.
	              try
	              {
	                p.setCounter(0, SendBuf.getSize());
	              }
	              catch(Exception e)
	              { }
	              try
	              {
	                p.setCounter(1, RecvBuf.m_nLen);
	              }
	              catch(Exception e)
	              { }
	              try
	              {
	                p.setCounter(2, getReturnCode());
	              }
	              catch(Exception e)
	              { }
	              try
	              {
	                p.setNumeric(3, m_bPerfCallRetried?1L:0L);
	              }
	              catch(Exception e)
	              { }
	              try
	              {
	               	transinst.stop( m_nPerfStatus, p, c, m_sPerfData );
	              }
	              catch(Exception e)
	              { }
                  int totalBytes = SendBuf.getSize();
                  // A retry resends the same bytes. With 1000 bytes sent, one retry and a 500-byte
                  // reply, the total is 2000 + 500 = 2500.
                  if (m_bPerfCallRetried)
                      totalBytes = totalBytes*2;
                  // RecvBuf is null when no reply was stored.
                  totalBytes += RecvBuf!=null?RecvBuf.m_nLen:0;
                  PerfDomainMonitor.updateJoltByteCount(totalBytes);
              }
	        }
        }
    }

	/**
	  * Writes the CTX stream (session context, formatting options,
	  * cached versions and auth token) into the send buffer, followed
	  * by the perfmon stream if a correlator is present.
	  */
	protected void serializeRequest() throws IOException
	{
		WriteStream ctx = createWriteStream( "CTX",  lastSize*2);
		// The order of these puts is the CTX stream layout. Inserting, removing or reordering a
		// field changes what the reader of the stream sees.
		ctx.putString( ssnView.getAcceptLanguage() );
		ctx.putString( ssnView.getClientName() );
		ctx.putString( ssnView.getOprId() );
		ctx.putString( ssnView.getOprPswd() );
		ctx.putString( ssnView.getLanguageCd() );
		ctx.putBoolean( ssnView.isPwdExpired() );
		ctx.putBin( ssnView.getCert() );

		ctx.putInt( ssnView.getTraceSQL() );
		ctx.putInt( ssnView.getTracePC() );
		ctx.putInt( ssnView.getTracePPR() );
  	    ctx.putInt( ssnView.getTracePIA() );

		if ( !ssnView.getFormatOnAppServer() )
		{
			// A count of zero means the whole formatting block in the else branch is left out.
			ctx.putInt( 0 );  // number of workfields
		}
		else
		{
			short ssFlags = 0;
			ctx.putInt( 1 );  	// number of workfields
			ctx.putShort( ssFlags );
			ctx.putInt( 0 ); 	// bias power. 0 = SQR_NONE
			ctx.putInt( 1 ); 	// numberofdatefields. 1 = SQR_INPUTENGLISH
			ctx.putInt( 0 ); 	// field order.        0 = SQR_DMY
			ctx.putInt( 0 ); 	// leading zeroes.     0 = SQR_LEAD_ZERO
			ctx.putString( "$" );	// currency sign.
			ctx.putString( "/" ); 	// date separator.
			ctx.putString( ":" ); 	// time separator.
			ctx.putString( "" );		// timezone
			ctx.putString( "." ); 	// decimal point.
			ctx.putString( "," ); 	// thousands separator.
			ctx.putString( "" );
			ctx.putString( "" );
			ctx.putString( "" );
			serializeUserOptions( ctx );
		}
		ctx.putString( ssnView.getSignonDttm() );
			
		serializeCachedVersions( ctx );
		ctx.putString( ssnView.getAuthToken() );

		// Records this CTX's size for the next request's initial capacity.
		lastSize = ctx.getSize();
		if( lastSize < 256 )
			lastSize = 256;
		// The CTX stream is committed before the optional perfmon stream, so CTX comes first in
		// the send buffer.
		ctx.commitToParent();

		serializePerfMonStream();
	}	

	/**
	 * This method adds the cached versions to the CTX record
	 */
	private void serializeCachedVersions( WriteStream ctx ) throws IOException
	{
		// grab app server name
		m_clearListManager = new CClearlistManager( ssnView.getCurrentAppServer() );
		m_clearListManager.serializeVersions(ctx);
	}

	public CClearlistManager getClearListManager(){ return m_clearListManager; }

	protected void serializeUserOptions( WriteStream ctx ) throws IOException
	{
		// we need to put the user options in here
		Hashtable userOpts = ssnView.getUserOptObjects();
		Enumeration keys = userOpts.keys();
		String sName, sValue;

		// The count is written before the pairs. Hashtable enumeration order is unspecified, so
		// the order of the pairs may vary.
		ctx.putInt( userOpts.size() ); // number of options

		while(keys.hasMoreElements())
		{
			sName = (String)keys.nextElement();
			sValue = (String)userOpts.get(sName);
			if (sValue != null)
			{
				ctx.putString(sName);
				ctx.putString(sValue);
			}
		}
	}

	/**
	 * If there is a current correlator, write out a perfmon stream
	 * containing it.  If not, then no perfmon stream is written out.
	 */
	protected void serializePerfMonStream() throws IOException
	{
		String corr = IPSPerf.getCurrentCorrelator();
		// A null or empty correlator writes no perfmon stream at all.
		if( corr != null && ! corr.equals( "" ) )
		{
			WriteStream perfmon = createWriteStream( "perfmon",  lastSize*2);
			perfmon.putString( corr );
			perfmon.commitToParent();
		}
	}

	/**
	  * This method creates the Jolt service and calls it with the send buffer,
	  * retrying once on some failures, unless an exception is thrown, or the
	  * operation is interrupted.
	  * When the operation is complete, the status, nRC, will be set
	  */
	protected void sendRequest() throws JoltException, IOException
	{
		long entryTime = 0;
		boolean logEnabled = log.isEnabled ();
        String loggerString = "";
        
        if (logEnabled) {
            if (log.isCaptureStateChanged ()) {
                log.log (log.isCaptureOn () ? "----capture on-----" : "----capture off----");
                log.resetStateChange ();
            }
            loggerString = toLoggerString ();
            entryTime = System.currentTimeMillis ();
            log.log (">>>> JOLT Service: " + loggerString);
        }
		try		
		{	
            // There are at most two attempts. Only TPEJOLT with a non-timeout SessionException, or
            // TPENOENT, on the first attempt sets retryCall.
            int nCall = 0;
            boolean retryCall  = false;
			// we should have commited the state of the message buffers before attempting
			//   to send it over the wire.  the commit method is internal to this library
			SendBuf.commit();

			// grab the entire buffer
			byte[] data = SendBuf.getBuf();

            String currentTime = null;
            
            do {
                nCall++;
                if (retryCall) {
                    currentTime =  "[" + new java.util.Date() + "]";
                    System.err.println ("Service failure of " + sSvcName + " at " + currentTime + " for user " + ssnView.getLoginInfo().getOprId() + ". Retrying the request.");
                    retryCall = false;
                    m_bPerfCallRetried = true;
                    m_sPerfData = m_sPerfData + "Retrying... ";
                }
                // create the jolt service object
                try 
                {
                    // A new remote service on every attempt picks up whatever Jolt session the
                    // session now holds, after removeSession or releaseSession in the previous
                    // attempt.
                    joltService = new JoltRemoteService(sSvcName, ssnView.getJoltSession());
                    // store the data in the joltService
                    joltService.setBytes("PURCHASE", data, data.length);

                    if (log.isCaptureOn ()) {
                        log.log ("    ---- write to capture file ---");
                        writeDebugDumpfile (data, loggerString);
                    }
                    
                } catch (ServiceException servex) {
                    // No Jolt service could be created
                    // Release the session and pass on the exception
                    ssnView.releaseSession();
                    System.err.println("[" + new java.util.Date() + "] " + servex.toString());
                    System.err.println(LAST_CONNECTED + ssnView.getCurrentAppServer());
                    NetUtils.authorizedTimeOutMsg = NO_APPSERVER;
                    new Throwable().printStackTrace();
                    m_nPerfStatus = 3;
                    m_sPerfData = m_sPerfData + "No appserver available. ";
                    throw servex;
                }

                // call the jolt service
                try 
                {
                    // call the service
                    joltService.call(null);
                } 
                catch (ServiceException e) 
                {
                    // Exception thrown during Jolt Service call
                    issuePerfMonWarning(e);
                    System.err.println("[" + new java.util.Date()+ "]" + e.toString() + "\n" + buildErrorText(e.getErrno()));
                    System.err.println(LAST_CONNECTED + ssnView.getCurrentAppServer());
                    e.printStackTrace();
                    m_nPerfStatus = 3;
                    m_sPerfData = m_sPerfData + "Jolt ServiceException: Jolt Errno " + e.getErrno() + " ";
                    // A break here leaves only the switch. With retryCall set, the do-while runs a
                    // second attempt. On the second attempt the same cases fall through to the
                    // throw.
                    switch (e.getErrno()) 
                    {
                        case 100: // TPEJOLT
    
                        ssnView.removeSession();		// clean up this session
                        m_sPerfData = m_sPerfData + "JoltException.TPEJOLT ";
                        if ((e.toString().indexOf("bea.jolt.SessionException") !=-1) && (e.toString().indexOf("Timeout Error")<0)) {
                            // SessionException other than a timeout: retry once with a new Jolt Session
                            if (nCall == 1 && retryFailedRequest) {
                                retryCall = true;
                                break;
                            }
                        }
                        throw e;
                        case 6: // TPENOENT
                        ssnView.releaseSession();		// clean up this session
                        m_sPerfData = m_sPerfData + "JoltException.TPENOENT ";
                        if (nCall == 1 && retryFailedRequest) {   
                            retryCall = true;
                            break;
                        }
                        throw e;
                        case 10: // TPESVCERR
                        ssnView.releaseSession();		// clean up this session
                        if (ssnView.getLoginInfo().getDebugDumpFile()) {
                            writeDebugDumpfile (data);
                        }
                        m_sPerfData = m_sPerfData + "JoltException.TPESVCERR ";
                        throw e; 		// pass on the exception
                        default:
                        throw e;	// some other have happened, pass on the error
                    }
    
                } 
                catch (ApplicationException e) 
                {
                    // Exception thrown by the Application Server
                    if (e.getApplicationCode() != 601)
                    {   // recycle error is 601
                        setAuthorizedTimeOutText (e, data);
    
                        ssnView.endSession();
                        m_nPerfStatus = 3;
                        m_sPerfData = m_sPerfData + "Jolt ApplicationException: ApplicationCode " + e.getApplicationCode() + " ";
                        throw e;
                    }
                    // Code 601 is not thrown. The loop ends because retryCall is false, and the
                    // reply is read below as on success.
                    m_sPerfData = m_sPerfData + "Jolt Recycled. ";
                } 
                catch (ThreadDeath e) 
                {
                    System.out.println ("JoltService.call cancelled with " + e);
    
                    // The session is released before ThreadDeath is rethrown, so a cancelled call
                    // does not keep holding it.
                    ssnView.releaseSession();
                    m_nPerfStatus = 3;
                    m_sPerfData = m_sPerfData + "Jolt ThreadDeath";
                    throw e;
                }
		    } while ((nCall < 2) && retryCall);
            
            // nCall is 2 here only when a retry ran and succeeded, since a failed second attempt
            // throws.
            if (nCall == 2) {
                currentTime =  "[" + new java.util.Date() + "]";
                System.err.println ("Successful retry of " + sSvcName + " completed at " + currentTime + " for user " + ssnView.getLoginInfo().getOprId());
            }
            
            // if the call was successful, store the result in the receiving buffer
            data = joltService.getBytesDef("PURCHASE", null);
    
            // With no reply bytes, RecvBuf and nRC keep their earlier values, which are null and
            // -1 after reset.
            if (data != null) {
                // must construct the RecvBuf from the RecvBuf received from the server
                // create the buffer and extract the return code
                RecvBuf = new RecvBuf(data);
                nRC = RecvBuf.getReturnCode();
            }
            // free up our session, ready for another
            ssnView.releaseSession();
    
            // record the success of this service.
            m_nPerfStatus = 1;
		}
		finally 
		{
		    // entryTime is only set when logging is on, which is the only case where the duration
		    // is logged.
		    if (logEnabled)
		        log.log ("<<<< JOLT Service: " + loggerString + 
		                         ", duration=" + (System.currentTimeMillis() - entryTime));
		}
	}
	
	protected String buildErrorText(int errorCode)
	{  // Jolt Exception -  DrariRex descriptive text
		String errorMessage = "There has been a DrariRex Server error. Please cancel your browser, log back in and retry the operation.";
		switch (errorCode)
		{
			case 3:
				errorMessage = "The service could not be sent because of a blocking condition within Jolt on the client";
				break;
			case 6:
				errorMessage = "Jolt cannot find the service.  Make sure the application server advertising this service is booted.";
				break;
			case 7:
				errorMessage = "Service request failed.  An operation system resource limit has been reached on the application server. Contact your system administrator.";
				break;
			case 10:
				errorMessage = "An error occurred on the application server within Jolt while running the service.  " + 
						"Cancel the current operation and retry.  " +
						"If the problem persists contact your system administrator.";
				break;
			case 11:
				errorMessage = "The service failed within the application server.  Look in theJolt log for more information";
				break;
			case 12:
				errorMessage = "A Jolt system error occurred while calling the service.  Look in the Jolt log for more information";
				break;
			case 13:
				errorMessage = "The application server is busy and the request timed out. Try again later.";
				break;
			default:
				errorMessage = "A Jolt error has occurred while communicating with the Application server.  " +
						"Cancel the current operation and retry.  " +
						"If the problem persists contact your system administrator.";
		}
		// The numeric code is always appended, for example "... Error Code:13".
		return errorMessage+" Error Code:"+errorCode;
	}
	
	protected void writeDebugDumpfile(byte[] data) {
		
		PSDebugDumpFileStream debugDumpFile;
		try {
			debugDumpFile = new PSDebugDumpFileStream(getSession(), sSvcName, sSvcName, data, ssnView.getCurrentAppServer(), ssnView.getOprId());
			try {
				debugDumpFile.flush();
			} finally {
				debugDumpFile.close();
			}
		} catch (Exception ex) {
			System.out.println("Exception thrown while attempting to write a Jolt Debug Dumpfile." +ex);
		}
		debugDumpFile = null;
	}
    
    protected void writeDebugDumpfile (byte[] data, String longSvcName) {
        
        PSDebugDumpFileStream debugDumpFile;
        try {
            debugDumpFile = new PSDebugDumpFileStream(getSession(), sSvcName, longSvcName, data, ssnView.getCurrentAppServer(), ssnView.getOprId());
            try {
                debugDumpFile.flush();
            } finally {
                debugDumpFile.close();
            }
        } catch (Exception ex) {
            System.out.println("Exception thrown while attempting to write a Jolt Debug Dumpfile." +ex);
        }
        debugDumpFile = null;
    }

    
	/**
	 * The data argument is replaced by the reply bytes carried in the exception's service object.
	 * The reply is loaded into RecvBuf and nRC as in a normal call.
	 */
	protected void setAuthorizedTimeOutText(ApplicationException ex, byte[] data)
	{
		JoltRemoteService service = (JoltRemoteService) ex.getObject ();

		// store the data in the receiving buffer
		data = service.getBytesDef ("PURCHASE", null);

		if (data != null) 
		{
			try 
			{
				// must construct the RecvBuf from the RecvBuf received from the server
				// create the buffer and extract the return code
				RecvBuf = new RecvBuf (data); 
				nRC = RecvBuf.getReturnCode ();
				try
				{
					// Walk the SMM Catalog frames; skip three ints, then take the message text
					ReadFrame f = getFirstFrame ("SMM.Catalog");
					// The loop has no exit condition and ends only through an exception.
					// EOFException is treated as the end of the SMM.Catalog frames.
					while (true) {
						ReadStream srs = f.getFirstStream (null);
						srs.getInt ();
						srs.getInt ();
						srs.getInt ();
						// Only the first message text is kept, and only if no text was set before,
						// such as NO_APPSERVER.
						if (NetUtils.authorizedTimeOutMsg == null)
							NetUtils.authorizedTimeOutMsg = srs.getString ();

						f = getNextFrame ("SMM.Catalog");
					}
				}
				catch (EOFException e)
				{
				}
				catch (IOException e)
				{
					System.out.println ("UNEXPECTED: NetReqRepSvc.handleMessages caught: " + e);
				}		
			} 
			catch (IOException e2)
			{
				System.out.println ("UNEXPECTED: NetReqRepSvc.handleMessages caught: " + e2);
			}

		}
	}	

	/**
	  * This method attempts to handle the contents of the 
	  * messages in the returning buffer.  
	  */
	protected boolean handleMessages()
	{
		// The result is that of the last handler call, and false when there are no SMM frames.
		boolean retStatus = false;
		
		// Get the messages from the standard SMM frames.
		try 
		{
			ReadFrame f = getFirstFrame( "SMM" );
			// The first SMM frame is read before the null check, so a reply without SMM frames
			// ends in the EOFException catch.
			if(messageHandler == null)  //Not regular user transaction
					return retStatus;

			while ( true ) 
			{
				retStatus = messageHandler.messageReceived( subClassName(), f, this );
				f = getNextFrame( "SMM" );
			}
		}
		catch (EOFException e)
		{
		}
		catch (IOException e)
		{
			System.out.println ("UNEXPECTED: NetReqRepSvc.handleMessages caught: " + e);
		}
		
		return retStatus;
	}
	
	public void setLanguage(String lang)
	{
		userLanguage=lang;
	}
	
	public void setTimeZone(String zone)
	{
		userTimeZone=zone;
	}

	public String toLoggerString () {
	    
	    StringBuffer buf = new StringBuffer ();
	    buf.append (sSvcName); 
	    buf.append (", oprId: ");
	    // This must not throw, because it runs before the Jolt call when logging is on.
	    buf.append ((ssnView != null && ssnView.getOprId() != null)? ssnView.getOprId() : "(null)");
	    return buf.toString ();
	}
    
	public void setFailureRetry (boolean retry) {
        retryFailedRequest = retry;
	}

    protected void setPSPerf(IPSPerf perf)
    {
      m_perf = perf;
    }
    protected IPSPerf getPSPerf()
    {
      return (m_perf);
    }
    protected void setPSPerfEnv(PIAPerfEnv perfenv)
    {
      m_perfEnv = perfenv;
    }
    protected PIAPerfEnv getPSPerfEnv()
    {
      return (m_perfEnv);
    }
    /**
     * Reporting errors are swallowed so that the Jolt exception being handled is still the one
     * thrown.
     */
    private void issuePerfMonWarning(ServiceException e)
    {
      // Report the Jolt service failure as a performance monitor warning event
      if(m_perf == null)
        return;
      try
      {
        IPSPerfEvent ev;
      	ev = m_perf.newEvent(1, 500, 3);
      	IPSPerfParams p = ev.newParams();
      	p.setNumeric(0, m_perf.getCurrentTopInstanceID());
      	p.setNumeric(1, e.getErrno());
      	p.setString(6, e.getMessage());
      	ev.send(p, null);
      }
      catch(Exception ex) { }
    }
}
