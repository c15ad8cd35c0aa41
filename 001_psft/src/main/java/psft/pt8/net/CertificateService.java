/*
 * Sends a certificate request for the signed-on user and reads back the certificate plus an
 * optional user context delta; the same exchange, with flags set first, logs the session out or
 * switches the user. doLogOut and SwitchUser set their flags and fields before calling
 * requestService, which drives serializeRequest and deserializeReply, while a plain fetch leaves
 * both flags false. The session is marked as a certificate service while the request is built and
 * unmarked once the reply is read.
 */
package psft.pt8.net;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.EOFException;
import java.io.IOException;

import psft.pt8.gen.Constants;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStatusBlockList;
import psft.pt8.util.PCGlobalRequestService;
import psft.pt8.util.PIAPerfEnv;

/**
 * Requests the certificate for the signed-on user; also used to log out
 * of the session and to switch the user.
 */
class CertificateService  extends PCGlobalRequestService implements Constants {

    protected LoginInfo      loginInfo;
    protected byte[]         externalConnectBlob;
    protected byte[]         cert          = null;
    protected String         m_clientName  = null;
    protected String         m_webServerName  = "";
    protected boolean        m_bLoggingOut  = false;
    protected boolean        m_bSwitchingUser  = false;
    protected String         m_SwitchID = "";
    protected String         m_SwitchPswd = "";
    protected String         m_SwitchToken = "";
    protected String         m_SwitchInfo = "";
    protected String         m_SwitchLang = "";
	protected String         m_sUniqueStreamId = "";

    /**
     * Shared across instances: the next buffer is twice the last request size, floored at 64, so a
     * 300-byte request leads to a 600-byte buffer next time.
     */
    static int               lastSize      = 128;
    
    private ICRequestInfo requestInfo = null;
    
    public CertificateService(NetSession sess, LoginInfo loginInfo, String clientName, 
    						  String webServerName, byte[] externalConnectBlob, JBStatusBlockList listGlobalBlocks, ICRequestInfo requestInfo,
    						  IPSPerf perfSvr, PIAPerfEnv perfEnv)
            throws IOException {
	    super(sess, requestInfo, listGlobalBlocks, 
	    "GetCertificate", perfSvr, perfEnv);  
        m_clientName = clientName;
        m_webServerName = webServerName;
        this.loginInfo = loginInfo;
        this.externalConnectBlob = externalConnectBlob;
        this.requestInfo = requestInfo;
    }

    /**
     * Leaves the web server name as an empty string, which the request then sends.
     */
    public CertificateService(NetSession sess, LoginInfo loginInfo, String clientName, 
            byte[] externalConnectBlob, JBStatusBlockList listGlobalBlocks, ICRequestInfo requestInfo,
            IPSPerf perfSvr, PIAPerfEnv perfEnv)
                    throws IOException {
        super(sess, requestInfo, listGlobalBlocks, 
        "GetCertificate", perfSvr, perfEnv);  
        m_clientName = clientName;
        this.loginInfo = loginInfo;
        this.externalConnectBlob = externalConnectBlob;
        this.requestInfo = requestInfo;
    }

 
    /** Returns the certificate in byte form */
    public byte[] getCert() {
        return cert;
    }

	/* Get the certificate, log out of the session */
    public void doLogOut() throws IOException {
        m_bLoggingOut = true;  // turn on logging out flag

        try {
            requestService();   // perform this request as a normal reqrep service
        }
        catch (IOException ie)
        {
            // Prints the current call stack before rethrowing, so the log shows the call path that
            // led here.
            new Throwable().printStackTrace();
            throw ie;
        }

    }

	/* Get the certificate, switch the user */
	public void SwitchUser(String szID, String szPswd, String szToken, String szConnect, String szLangCd, String szUniqueStreamId) throws IOException
	{
		// These values must be set before requestService, since serializeRequest reads them while
		// building the request.
		m_bSwitchingUser = true;
		m_SwitchID = szID;
		m_SwitchPswd = szPswd;
		m_SwitchToken = szToken;
		m_SwitchInfo = szConnect;
		m_SwitchLang = szLangCd;
		m_sUniqueStreamId = szUniqueStreamId;

		try {
		    requestService();   // perform this request as a normal reqrep service
		}
		catch (IOException ie)
		{
		    new Throwable().printStackTrace();
		    throw ie;
		}
	}

    protected void serializeRequest() throws IOException {
        try {
        	getSession().set_IsCertSvc(true);
        	
	        // The parent's request data is written only for logout and switch-user requests; a
	        // plain certificate fetch skips it.
	        if(m_bSwitchingUser || m_bLoggingOut)
	        	super.serializeRequest();
	        
	        WriteStream strm = createWriteStream("CertReq", lastSize * 2);
	        strm.putString(loginInfo.getOprId().trim());
	        strm.putString(loginInfo.getOprPwd());
	        strm.putString(m_clientName);        
	        
	        // Global blocks are handled at this point only when a block list was supplied, and
	        // deserializeReply reads them back under the same condition.
	        if(m_listGlobalBlocks != null)
	        {
	        	serializeRequestObject();
	        }
	     
	        strm.putBin(externalConnectBlob);
	        strm.putString(loginInfo.getToolsRel());
	        strm.putString(m_webServerName);
	        // Both flags are always written; the six switch-user strings follow only when
	        // switching is set, and only the ID is trimmed.
	        strm.putBoolean(m_bLoggingOut);
	        strm.putBoolean(m_bSwitchingUser);
	        if(m_bSwitchingUser)
	        {
	        	strm.putString(m_SwitchID.trim());
	        	strm.putString(m_SwitchPswd);
	        	strm.putString(m_SwitchToken);
	        	strm.putString(m_SwitchInfo);
	        	strm.putString(m_SwitchLang);
	        	strm.putString(m_sUniqueStreamId);
	        }
	
	        // send SignonDttm to server
	        strm.putString(ssnView.getSignonDttm() != null ? ssnView.getSignonDttm() : ""); 
	        
	        lastSize = strm.getSize();
	        if (lastSize < 64) lastSize = 64;   // min size
	        strm.commitToParent();
	        serializePerfMonStream();
	      
        }
        catch (IOException ie)
        {
            new Throwable().printStackTrace();
            throw ie;
        }
    }

    protected void deserializeReply() throws IOException {

        try {
	        // The certificate is the first binary field of the first reply stream; getCert returns
	        // null until a reply is read.
	        ReadStream strm = getFirstStream();
	        cert = strm.getBin();
	        
	        if(m_listGlobalBlocks != null)
	        {
	    	   deserializePCGlobals();
	        }
	        
	        ICRequestInfo origNetSessionRequestInfo = null;
	        boolean requestInfoSwapped = false;
	        try
	        {
	            // The lookup runs before the swap, so a missing CTX stream skips it and
	            // requestInfoSwapped stays false, leaving nothing to restore.
	            ReadStream userCtxStream = getFirstStream("CTX");
	            
	            // Use this service's request info on the session while the user context
	            // is deserialized; the original one is restored afterwards.
	            origNetSessionRequestInfo = getSession().setCurrentRequestInfo(requestInfo);
	            requestInfoSwapped = true;
	            
	            // The switch-user marker lasts only for the context deserialization; the finally
	            // block clears it whether or not a switch was made.
	            if(m_bSwitchingUser)
	            	getSession().setReactivePortalSwitchUser(true);
	                        	        
	            
	            getSession().deserializeUserContextDelta(userCtxStream);
				        
	        }
	        catch (EOFException ee) {
	            // Do Nothing.. CTX stream not sent
	        }finally{
	        	if (requestInfoSwapped)
	        		getSession().setCurrentRequestInfo(origNetSessionRequestInfo);
	        	getSession().setReactivePortalSwitchUser(false);
	        }
	        
	        // Reached only when the reply is read without an IOException.
	        getSession().set_IsCertSvc(false);
        }
        catch (IOException ie)
        {
            new Throwable().printStackTrace();
            throw ie;
        }

    }

}
