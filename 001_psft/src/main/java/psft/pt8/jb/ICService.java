/*
 * Builds one request to an application server for a page or content service and turns the reply
 * into response data and saved page state. The constructor stores URLs, directories, flags and
 * timeouts; serializeRequest then writes them as named streams and frames, along with language,
 * globals, state, portal info and a switch-user marker. deserializeReply reads the reply streams
 * in a fixed order. It maps the returned state number onto the status block's chain of state
 * blobs, fills the content list, and applies content type, headers, cookies and redirect to the
 * response. The static size hints are shared by every instance and only size the next stream's
 * initial buffer.
 */
package psft.pt8.jb;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

import psft.pt8.adapter.IPSResponseAdapter;
import psft.pt8.adapter.IPSWriteCookieAdapter;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.gen.BuildConstants;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteFrame;
import psft.pt8.net.WriteStream;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.JBStatusBlockList;
import psft.pt8.util.PCGlobalRequestService;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PSAuthToken;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PortalInfo;

public class ICService extends PCGlobalRequestService implements JBConstants, BuildConstants {
   
    
    private String           HTMLResponse       = "";                  
    /**
     * Raw page bytes from the "ICPanelRep" stream. They are also handed to the current state blob
     * when the reply is HTML and the type is not a script type.
     */
    byte[]                   HTMLResponseBin    = null; 
    JBStatusBlock            statusBlock        = null;               
    /**
     * Positive state number from the request, otherwise -1. serializeRequest compares it with the
     * state blob's own number for logging.
     */
    int                      stateNum           = -1;                  
    /**
     * Stays null when the reply lists zero content entries, so callers of getContentList must
     * handle null.
     */
    private ContentList      contentelems;
    private int count;
    private static final Logger logger = Logger.getLogger(ICService.class.getName());
    private int              nContentFromAppSrvCount = 0;
    /**
     * Sent to the server in serializeRequest; the matching directories below are passed into each
     * ContentEntry instead.
     */
    private String           imageURL, cssURL, jsURL, chartURL;  
    private String           imageDir, cssDir, jsDir, chartDir;  
    private String           helpURL            = "";
    private int              genExitHelp        = 1;
    private boolean          bConnectionInfo    = true;
    
    private int              nSSLRequired       = 1;
    
    private int              nByPassSignOn      = 0;
    
    private int              nEnableNewWindow   = 0;

    private int              maxSavedState;
    private int              nTimezoneOffset;
    private int              nSessionTimeout;
    private int              nWarningTimeout;
    private int              nProcessingWaitTime;
    private String           expirePage_ContentName = "";
    private String           startPageScript = "";
    private String           timeoutWarningScript = "";
    private String           langCd = "ENG";
    private String           icType = "";
    
    private boolean          cachingHeaderSet = false;
    private boolean          usesPortalRelativeURLSet = false;
    private int              nRelativeURL       = 1;

    private String authTokenDomain      = "";
    private boolean runningInPortal = false;
    
    
    private int savedPageStateNum = -1;
    private JBStateBlob m_StateBlob = null;
    private JBStatusBlockList m_statusBlockList = null;

    /**
     * Current server name with its first underscore turned into a colon, sent in the request
     * stream.
     */
    private String m_appServer = "";
    
 
    /**
     * True if clearing back states or adding a new state blob reported a clear during
     * deserializeReply.
     */
    private boolean m_clearState = false;
    
    /**
     * Default until deserializeResponseObject rebuilds it. deserializeReply tests it for "html" to
     * decide whether the page is kept in state.
     */
    private String contentTypeValue = "text/html; CHARSET=UTF-8";
    
    
    /**
     * Static hints shared by all instances. Each holds the last written size of its stream,
     * floored at 64, and the next stream starts at twice that. For example, a 300-byte stream
     * makes the next one start at 600.
     */
    static int lastSize = 128;
    static int lastBlobSize = 128;
    static int lastOptionsSize = 128;   
    
    /**
     * Set by the caller before deserializeReply; the two timer strings are read only when this is
     * true.
     */
    private boolean m_isPtpPerfTestPage = false;
    private String m_ptp_C1TimerStr = null;
    private String m_ptp_C2TimerStr = null;
  
    

	
    /**
     * Empty unless the reply carries a "RedirectAnalyticServer" stream.
     */
    protected String strRedirectAppServersURLS = "";



    
    /**
     * Stores configuration for later serialization, normalizes the server name and takes state
     * number, auth token domain, portal flag and type from the request.
     */
    public ICService(
        NetSession sess,                
        ICRequestInfo jbRequest,        
        String imageURL,                
        String imageDir,                
        String cssURL,                  
        String cssDir,                  
        String jsURL,                   
        String jsDir,                   
        String chartURL,                
        String chartDir,                
        int nRelativeURL,               
        JBStatusBlockList listGlobalBlocks, 
        JBStatusBlockList statusBlockList,
        JBStatusBlock statusBlock,      
        JBStateBlob stateBlob,          
        String helpURL,                 
        String expirePage_ContentName,  
        String startPageScript,         
        String timeoutWarningScript,     
        String langCd,      
        int genExitHelp,                
        boolean bConnectionInfo,        
        int nByPassSignOn,               
        int nSSLRequired,               
        int nEnableNewWindow,           
        int maxSavedState,              
        int nTimezoneOffset,            
        int nSessionTimeout,            
        int nWarningTimeout,            
        int nProcessingWaitTime,
        String handlerFunction,
        IPSPerf          perf,
        PIAPerfEnv       perfenv )
        throws IOException
    {
        super(sess, jbRequest, listGlobalBlocks, handlerFunction, perf,perfenv);
        super.SetClearlistMessageHandler();
        m_isPtpPerfTestPage = false;
        m_ptp_C1TimerStr = null;
        m_ptp_C2TimerStr = null;
        
        m_appServer = sess.getCurrentAppServer();
        
        
        
        // Only the first underscore is replaced: "host_9000" becomes "host:9000" and "a_b_c"
        // becomes "a:b_c"; a name without one is left as is.
        int n = m_appServer.indexOf("_");  
        if (n != -1)
        {
            m_appServer = m_appServer.substring(0, n) + ":" +
                m_appServer.substring(n+1, m_appServer.length());
        }
        this.imageURL            = imageURL;
        this.imageDir            = imageDir;
        this.cssURL              = cssURL;
        this.cssDir              = cssDir;
        this.jsURL               = jsURL;
        this.jsDir               = jsDir;
        this.chartURL            = chartURL;
        this.chartDir            = chartDir;

        this.statusBlock         = statusBlock; 

        this.m_StateBlob           = stateBlob;  

        this.helpURL             = helpURL;
        this.genExitHelp         = genExitHelp;
        this.bConnectionInfo     = bConnectionInfo;
        this.expirePage_ContentName  = expirePage_ContentName;
        this.startPageScript     = startPageScript;
        this.timeoutWarningScript     = timeoutWarningScript;
        this.langCd         = langCd;
        this.nByPassSignOn       = nByPassSignOn;
        this.nSSLRequired        = nSSLRequired;
        this.nEnableNewWindow    = nEnableNewWindow;
        this.maxSavedState       = maxSavedState;
        this.nTimezoneOffset     = nTimezoneOffset;
        this.nSessionTimeout     = nSessionTimeout;
        this.nWarningTimeout     = nWarningTimeout;
        this.nProcessingWaitTime = nProcessingWaitTime;
        this.nRelativeURL        = nRelativeURL;
        
          // Zero or negative state numbers from the request are stored as -1.
          if (jbRequest.getStateNum() > 0)
            stateNum = jbRequest.getStateNum(); 
        else
            stateNum = -1;
        
        this.authTokenDomain     = jbRequest.getAuthTokenDomain();
        // A null domain becomes empty, so later putString calls and ContentEntry always get a
        // string.
        if (null == this.authTokenDomain)
            this.authTokenDomain = "";
        this.runningInPortal     = jbRequest.getRunningInPortal();

        
        
        
        
        this.m_statusBlockList = statusBlockList; 
       
        icType = jbRequest.getICType();
        
    }
        
    
    /**
     * Writes the request in a fixed order: language, base-class data, the service stream, PC
     * globals, optional special blob, optional state frame, portal info, request object, and
     * possibly a switch-user stream. The server reads them in this order.
     */
    public void serializeRequest() throws IOException {

       

        // Expects the global "LangCd" block to exist with a state blob at index 1. Language data
        // is applied only when its length is above zero.
        JBStatusBlock sbkLangCd = this.m_listGlobalBlocks.getStatusBlock("LangCd");
        JBStateBlob sbLangCd = sbkLangCd.getStateBlob(1);
        int nLength = sbLangCd.getLangLength();
        if (nLength > 0)
        {
            setLanguage(sbLangCd.getLangData());
        }

        try {

            // Base-class data goes first, before any service-specific stream.
            super.serializeRequest();
            
  
  
            // Initial capacity is twice the last written size of this stream.
            WriteStream stream1 = this.createWriteStream("ICServiceReq", lastSize * 2);

       
            // The order and types of the puts below form the layout the server reads. Reordering,
            // adding or dropping a field shifts every later field.
            stream1.putString(jbRequest.getUrlLoc());           
            stream1.putString(jbRequest.getNewWinUrlLoc());     
            stream1.putString(imageURL);

            stream1.putString(cssURL);
            stream1.putString(jsURL);
            stream1.putString(chartURL);
            stream1.putInt(nRelativeURL);

            stream1.putString(helpURL);
            stream1.putString(expirePage_ContentName);
            
            stream1.putString(startPageScript);
            stream1.putString(timeoutWarningScript);
            stream1.putString(langCd);
            stream1.putInt(genExitHelp);
            stream1.putInt(nByPassSignOn);
            stream1.putInt(nSSLRequired);
            stream1.putInt(nEnableNewWindow);
            stream1.putString(jbRequest.getBrowserType());
            stream1.putString(jbRequest.getBrowserVersion());
            stream1.putString(jbRequest.getBrowserPlatform());

            stream1.putString(m_appServer);

            stream1.putString(jbRequest.getBrowserCompression());

            stream1.putInt(maxSavedState);
            stream1.putInt(nTimezoneOffset);       
            stream1.putInt(nSessionTimeout);
            stream1.putInt(nWarningTimeout);
            stream1.putInt(nProcessingWaitTime);

            
            
            stream1.putString(authTokenDomain);
            // Booleans travel as ints, 1 for true and 0 for false.
            stream1.putInt(runningInPortal ? 1: 0);

            
            stream1.putInt(bConnectionInfo ? 1 : 0); 
            
            stream1.putInt(statusBlock.getElementNum());
            
            stream1.putString(statusBlock.getTarget());
            
            // Window name built from the next element number; for example, 5 gives "win5".
            stream1.putString("win" + m_statusBlockList.getNextElementNum());
            
            stream1.putInt(count);
           
            // Records this stream's size, floored at 64, as the hint for the next instance.
            lastSize = stream1.getSize();
            if (lastSize < 64)
                lastSize = 64;
            // Committing attaches the finished stream to the parent, so it must come after every
            // put.
            stream1.commitToParent();

 
            serializePCGlobals();

            // Cached pagelets send a stream naming the special state blob rather than the ordinary
            // state frame below.
            if (jbRequest.isCachedPglt()) {

                    try {
                                  
                            // Cached pagelets refer to the special state blob (state number 9000000)
                            WriteStream streamSB = this.createWriteStream("SpecialBlob", lastOptionsSize * 2);

                            // Writes 9000000 - 1, that is 8999999, followed by the id computed for
                            // state 9000000.
                            streamSB.putInt(9000000-1);
                            streamSB.putString(JBStateBlob.getIdForStateBlob(statusBlock,9000000));

                            String pgltName = statusBlock.getPgltName();

                            

                            // A null pagelet name is sent as an empty string.
                            if (pgltName == null)
                                    pgltName = "";
                            streamSB.putString(pgltName);

                            lastOptionsSize = streamSB.getSize();
                            if (lastOptionsSize < 64)
                                    lastOptionsSize = 64;
                            streamSB.commitToParent();

                    } catch (Exception e) {
                           
                    }
            }
 
            // The state frame is sent only when a non-empty blob exists and the request is not for
            // a cached pagelet. The else branch only logs when the IDDA setting is positive.
            if (m_StateBlob != null && !m_StateBlob.isEmpty() &&
                    !jbRequest.isCachedPglt())
            {
            if (jbRequest.getIDDASetting() > 0)
                {
                    // A differing state number between request and blob is logged as an expired
                    // state, but the blob is still sent.
                    if (stateNum != m_StateBlob.stateNum)
                    {
                             
                            PSHttpUtil.doIDDALogging2("ICService.serializeRequest()",
                                "USERID="+jbRequest.getUserId() + " state expired.", 
                                    null,jbRequest.getRequestObj(),
                                    this.icType, statusBlock);
                    }
                       
                }

                // The blob serializes itself into a frame, not a stream, sized from the static
                // blob hint.
                WriteFrame statusFrame = this.createWriteFrame("ICStatusBlock", lastBlobSize*2);
                m_StateBlob.serialize(statusFrame);
                lastBlobSize = statusFrame.getSize();
                if (lastBlobSize < 64)
                    lastBlobSize = 64;
                statusFrame.commitToParent();
            }
            else if (jbRequest.getIDDASetting() > 0)
            {
                PSHttpUtil.doIDDALogging2("ICService.serializeRequest()",
                   "USERID="+jbRequest.getUserId(), 
                    null,jbRequest.getRequestObj(),
                        this.icType, statusBlock);
            }

                // Portal info is always written; serializePortalInfo replaces null with a default
                // instance.
                PortalInfo pi = statusBlock.getPortalInfo();

                serializePortalInfo(pi);
        serializeRequestObject();

          
            // The switch-user check runs only when the request carries a non-empty token that
            // differs from the session's token.
            String sAuthToken = PSAuthenticator.getAuthTokenFromRequest(jbRequest);
            String sSessionAuthToken = getSession().getLoginInfo().getAuthToken();

            if ((sAuthToken == null || sAuthToken.length() == 0) || sAuthToken.equals(sSessionAuthToken))
            {
                
            }
            else
            {
                
                PSAuthToken requestAuthToken = new PSAuthToken();
                PSAuthToken sessionAuthToken = new PSAuthToken();
                // Stays true unless parsing the request token or the session token throws
                // DataFormatException.
                boolean bCracked = true;

                try
                {
                    requestAuthToken.init(sAuthToken);
                    // The session token is parsed only when non-empty. The check below also
                    // requires it to be non-empty, so an unparsed session token is never read.
                    if (sSessionAuthToken != null && sSessionAuthToken.length() != 0)
                    {
                        sessionAuthToken.init(sSessionAuthToken);
                    }
                }
                catch (DataFormatException ex)
                {
                    bCracked = false;

                    

                    String msg = "SwitchUser:";
                    msg += " Token could not be cracked.";
                    msg += " " + jbRequest.getRequestObj().getRemoteAddr();
                    logger.info(msg);
                }

                

                if
                (
                    (sAuthToken != null && sAuthToken.length() != 0)
                    &&
                    (
                    sSessionAuthToken != null &&
                    sSessionAuthToken.length() != 0
                    )
                &&
                bCracked
                )
                {
                    

                    String sRequestIssuedBy = requestAuthToken.getIssuedBy();
                    String sRequestIssuedOn = requestAuthToken.getIssuedOn();
                    java.util.Date requestDate = requestAuthToken.getIssueDate();

                    String sSessionIssuedBy = sessionAuthToken.getIssuedBy();
                    String sSessionIssuedOn = sessionAuthToken.getIssuedOn();
                    java.util.Date sessionDate = sessionAuthToken.getIssueDate();

                    // Logs when both tokens have the same issuer, compared case-insensitively, and
                    // the request token is older. Older means an earlier issue date, or an equal
                    // date and a smaller subsecond; for example, equal dates with subsecond 3
                    // against 7 are logged.
                    if
                    (
                        sRequestIssuedBy.equalsIgnoreCase(sSessionIssuedBy)
                        &&
                        (requestDate.compareTo(sessionDate) < 0 ||
                            (
                            (requestDate.compareTo(sessionDate) == 0) &&
                            (requestAuthToken.getIssueSubsec() < sessionAuthToken.getIssueSubsec())
                            )
                        )
                    )
                    {
                        
                        String msg = "SwitchUser:";

                        msg += " Tokens were issued by the same host and the request token is older than the session token.";
                        msg += " " + jbRequest.getRequestObj().getRemoteAddr();

                        msg += " Request Token=";
                        msg += sRequestIssuedBy + "/";
                        msg += sRequestIssuedOn + "/";
                        msg += requestAuthToken.getPstokenOprId() + "/";
                        msg += requestAuthToken.getOprLang();

                        msg += " Session Token=";
                        msg += sSessionIssuedBy + "/";
                        msg += sSessionIssuedOn + "/";
                        msg += sessionAuthToken.getPstokenOprId() + "/";
                        msg += sessionAuthToken.getOprLang();

                        logger.info(msg);
                    }
                }

              
                // An empty "ICSwitchUser" stream is committed whenever the tokens differ, whatever
                // the parsing or logging outcome above.
                WriteStream streamSwitch = this.createWriteStream("ICSwitchUser", 256);

                streamSwitch.commitToParent();
            }
        }
        catch (IOException e)
        {
            
            // Prints a stack trace of the current point, then rethrows the original exception
            // unchanged.
            new Throwable().printStackTrace();
            throw e;
        }

    }

    
    /**
     * Always commits a "PortalInfo" stream; when pi is null, a newly constructed PortalInfo is
     * serialized instead.
     */
    private void serializePortalInfo(PortalInfo pi)
        throws IOException
    {
        WriteStream streamPI = this.createWriteStream("PortalInfo", 2048);
        
        if (null != pi)
        {
            pi.serialize(streamPI);
        }
        else
        {
            PortalInfo portalInfo = new PortalInfo();
            portalInfo.serialize(streamPI);
        }
        streamPI.commitToParent();
    }

    


    /**
     * Clones the blob into the special state blob and stores it in the cache for this status block
     * and request. Any exception is printed to standard output and not rethrown.
     */
    public void cloneAndCache(JBStateBlob stateblob) {

        JBStateBlob specialBlob = null;

        try {

            specialBlob = stateblob.cloneToSpecialStateBlob();

            specialBlob.storeInCache(statusBlock,jbRequest);

        } catch (Exception e) {
                    e.printStackTrace(System.out);

        }

    }
    


        /**
         * Reads reply parts in the order the server writes them: panel stream, PC globals, status
         * frame, content list, optional redirect-server stream, then response object. Performance
         * timers are read afterwards when requested.
         */
        public void deserializeReply() throws IOException {

            try {

                ReadStream stream1 = this.getFirstStream("ICPanelRep");

                // Character set and redirect URL from this stream are what getCharSet and
                // getRedirectURL return.
                charSet = stream1.getString();          
                redirectURL = stream1.getString();
                
                // A non-empty redirect is resolved against the request's full URI when it is
                // relative.
                if (null != redirectURL && !("".equals(redirectURL)))
                {
                    redirectURL = absolutize(jbRequest.getRequestObj().getFullURI(),redirectURL);
                }

                // This local shadows the field stateNum; from here on, the state number is the one
                // the reply names.
                int stateNum = stream1.getInt();
                boolean isSpecialStateBlob = false;
                int firstSavedStateNum = stream1.getInt();
                
                // The special number means the reply belongs to the cached special blob. The real
                // number comes from the current "c" blob and is incremented unless it is 1:
                // current 4 gives 5, current 1 stays 1.
                if (stateNum == 9000000) {

                        isSpecialStateBlob = true;
                        stateNum = statusBlock.getCurrStateBlob("c").getstateNum();
                        if (stateNum != 1) 
                            stateNum++;
                        statusBlock.setLatestClonedStateNum(stateNum,"c");
                        // A first saved state number equal to the special number is remapped to
                        // the same computed number.
                        if (firstSavedStateNum == 9000000)
                            firstSavedStateNum = stateNum;
                }
            

                // Back states are cleared before the current blob is looked up, so a blob removed
                // here is recreated below.
                m_clearState = statusBlock.clearBackStates(firstSavedStateNum,
                    this.icType);
                
                // A missing blob is created. Its clear flag counts only if clearBackStates did not
                // already report one.
                if (statusBlock.getStateBlob(stateNum,this.icType) == null) {

                    boolean clearstate2 = statusBlock.addJBStateBlob(stateNum,
                        this.icType);
                    
                    if (m_clearState == false) 
                        m_clearState = clearstate2;
                }

                JBStateBlob currStateBlob = statusBlock.getStateBlob(stateNum,
                        this.icType);

                HTMLResponseBin = stream1.getBin();
                
                // The previous blob loses its page bytes and redirect, so only the newest blob
                // keeps a copy of the page.
                JBStateBlob prevStateBlob = currStateBlob.prev;

                if (prevStateBlob != null) {

                    prevStateBlob.setHTMLResponse(null, null);
                    prevStateBlob.setHTMLResponseBin(null, null);
                    prevStateBlob.setRedirectURL(null);
                }
               
                // PC globals must be read before the status frame to follow the reply's order.
                deserializePCGlobals();
           
                ReadFrame statusFrame = this
                        .getFirstFrame("ICStatusBlock");
           
                m_StateBlob = statusBlock.getStateBlob(stateNum,this.icType);

                // The frame overwrites the contents of the blob selected for this state number.
                m_StateBlob.deserialize(statusFrame);
        
                // Only replies for the special blob are cloned and cached; failures there do not
                // stop the reply from being read.
                if (isSpecialStateBlob) {

                	try {

	                	cloneAndCache(m_StateBlob);

                	} catch (Exception e) {

                	}

                }
                
           

                // A count comes first, then for each entry nine fields in fixed order. The two
                // short fields are widened to int.
                ReadStream stream3 = this.getFirstStream("ICContentList");
                

                int imageCount = stream3.getInt();
               
                contentelems = null;

                if (imageCount != 0) {

                    contentelems = new ContentList(imageCount);

                    for (int i = 0; i < imageCount; i++) {

                        String szImageName = stream3.getString();
                        String szImageLanguageCd = stream3.getString();
                        String szFormName = stream3.getString();
                        int nImageVersion = stream3.getInt();
                        String szContFmt = stream3.getString();
                        int nObjType = stream3.getShort();
                        int nContentType = stream3.getShort();
                        String szImageKeys = stream3.getString();
                        byte[] imageData = stream3.getBin();
                       
                        ContentEntry c = new ContentEntry(
                            szImageName, szImageLanguageCd,
                            szFormName, nImageVersion, szContFmt, nObjType,
                            imageDir, cssDir, jsDir, chartDir, nContentType,
                            szImageKeys, imageData, this.authTokenDomain, this.runningInPortal);

                          // Only entries accepted by checkAdd are stored, so the list can hold
                          // fewer entries than the count.
                          if (c.checkAdd())
                                contentelems.addEntry(c);
                    }
                }
                    
                // The analytic redirect stream is optional; an IOException here is ignored and the
                // string keeps its previous value.
                try
                {
                    ReadStream redirectAppServerStream =  this.getFirstStream("RedirectAnalyticServer");
                    if(null != redirectAppServerStream){
                    	strRedirectAppServersURLS =  redirectAppServerStream.getString();
                    		PIAContext.getPIAContext().log("RedirectAppServersURLS. ="+strRedirectAppServersURLS);	
                    }
                 }
                 catch (IOException e)
                 {
                	 
                 }
                // Must run before the checks below, because it sets contentTypeValue.
                deserializeResponseObject();
                 
                // The blob keeps the page only for HTML content and a type other than "Script",
                // "ICScript" or "s", compared case-insensitively. For example, type "s" with
                // text/html is not stored.
                if ((!icType.equalsIgnoreCase("Script")) && 
                    (!icType.equalsIgnoreCase("ICScript")) &&
                    (!icType.equalsIgnoreCase("s")) &&
                    (contentTypeValue.indexOf("html") != -1) ) 
                {
                    currStateBlob.setHTMLResponseBin(HTMLResponseBin, contentTypeValue);
                    if ( (this.redirectURL != null)  && (!this.redirectURL.equalsIgnoreCase("")) )
                        currStateBlob.setRedirectURL(this.redirectURL);
                }         
                
                // Non-HTML replies record -1 as the saved page state number.
                if (contentTypeValue.indexOf("html") != -1)
                    statusBlock.setSavedPageStateNum(stateNum, this.icType);
                else
                    statusBlock.setSavedPageStateNum(-1, this.icType);

                // After a user switch, the status block's blob list is reset.
                if(bUserSwitched)
                {
                    this.statusBlock.resetBlobList();
                }
            } catch (IOException e) {

                
                new Throwable().printStackTrace();
                throw e;
            }

            
            
            
            // Timers are read after the main reply. An EOFException leaves both strings as they
            // were, null by default.
            if ( getPtpPerfTestPage())
            {
                 try
                 {
                           ReadStream streamPTPerfTimer =  this.getFirstStream("PTPerformanceTimers");
                           m_ptp_C1TimerStr =  streamPTPerfTimer.getString();
                           m_ptp_C2TimerStr =  streamPTPerfTimer.getString();
                 }
                 catch (EOFException e)
                 {
                   
                 }
           }
            

    }


/**
 * Applies content type, headers, cookies and redirect from their named streams to the response, in
 * that order.
 */
public void deserializeResponseObject() throws IOException
{
    IPSResponseAdapter response = jbRequest.getResponseObj();

    try
    {
        ReadStream streamContentType = this.getFirstStream("ContentType");
        String strContentType = ConvertNull(streamContentType.getString());
        if ( strContentType.length() > 0 )
        {

              // An empty content type keeps the existing contentType.
              this.contentType = strContentType;
        }

        // The combined value is, for example, "text/html" + "; CHARSET=" + "UTF-8", which gives
        // "text/html; CHARSET=UTF-8".
        this.contentTypeValue = this.contentType + "; CHARSET=" + this.charSet;
        
        
        response.setContentType(this.contentTypeValue);


        ReadStream streamHeaders = this.getFirstStream("Headers");
        deserializeHeaders(streamHeaders,response);


        ReadStream streamCookies = this.getFirstStream("Cookies");
        deserializeCookies(streamCookies,response);


        ReadStream streamRedirectURL = this.getFirstStream("RedirectURL");
        String sRedirectURL = streamRedirectURL.getString();
        // This redirect is used only when the panel stream gave none, and it is resolved against
        // the request's URL location rather than the full URI.
        if ( sRedirectURL.length() > 0 && (this.redirectURL == null || this.redirectURL.length() == 0))
        	 this.redirectURL = absolutize(
                jbRequest.getUrlLoc(),sRedirectURL);
        

    }
    
    
    catch (IOException e)
    {
        
        new Throwable().printStackTrace();
        throw e;
    }
}




/**
 * Reads a count, then that many name and value pairs, setting each on the response in order.
 */
public void deserializeHeaders(ReadStream stream, IPSResponseAdapter response) throws IOException
{
    String    strName = "";
    String    strValue = "";

    try
    {
        int nHeaders = stream.getInt();
        
        while (nHeaders-- > 0)
        {
            strName = ConvertNull(stream.getString());
        
            strValue = ConvertNull(stream.getString());

            


            response.setHeader(strName, strValue);

           
            
            // Header names are matched case-insensitively; either caching header marks the reply
            // as carrying caching headers.
            if ( strName.equalsIgnoreCase("expires") || strName.equalsIgnoreCase("Last-Modified"))
            {
                cachingHeaderSet = true;
            }

            
            if ( strName.equalsIgnoreCase("UsesPortalRelativeURL"))
            {
                usesPortalRelativeURLSet = true;
            }

        }
    }
    catch (IOException e)
    {
        
        new Throwable().printStackTrace();
        throw e;
    }
}


/**
 * Reads a count, then eight fields per cookie, and adds each cookie to the response.
 */
public void deserializeCookies(ReadStream stream, IPSResponseAdapter response) throws IOException
{

    try
    {
        int nCookies = stream.getInt();
        
        while (nCookies-- > 0)
        {
            String      strName = "";
            String      strValue = "";
            String      strDomain = "";
            boolean     bSetMaxAge = false;
            int         nMaxAge = -1;
            String      strPath = "";
            boolean     bSetSecure = false;
            boolean     bSecure = false;

            
            strName = stream.getString();
            strValue = stream.getString();
            strDomain = stream.getString();
            // Each flag is true only when the int equals 1; any other value counts as false.
            bSetMaxAge = (stream.getInt() == 1);
            nMaxAge = stream.getInt();
            strPath = stream.getString();
            bSetSecure = (stream.getInt() == 1);
            bSecure = (stream.getInt()  == 1);

            

            IPSWriteCookieAdapter cookie = response.createCookie(strName);
            cookie.setValue(strValue);
            // An empty domain falls back to the request's auth token domain. If that is also null
            // or empty, no domain is set.
            if (0 != strDomain.compareTo(""))
                cookie.setDomain(strDomain);
            else
            {
                strDomain = jbRequest.getAuthTokenDomain();
                if (null != strDomain && 0 != strDomain.compareTo(""))
                    cookie.setDomain(strDomain);
            }
            
            // Max age, path and secure are applied only when flagged or non-empty; otherwise the
            // cookie keeps what createCookie gave it.
            if (bSetMaxAge)
                cookie.setMaxAge(nMaxAge);
            if (0 != strPath.compareTo(""))
                cookie.setPath(strPath);
            if (bSetSecure)
                cookie.setSecure(bSecure);
            response.addCookie(cookie);
        }
    }
    catch (IOException e)
    {
        
        new Throwable().printStackTrace();
        throw e;
    }
}


    /**
     * Null when the last reply had no content entries or deserializeReply has not run.
     */
    public ContentList getContentList() {
       
        return contentelems;
    }
   
    public int getContentRetrievedCount() {
        return nContentFromAppSrvCount; 
    }
   
    public void setContentRetrievedCount(int n) {
        nContentFromAppSrvCount = n;
    }  
   
    public String getHTMLResponse() {
        
        return HTMLResponse;
    }
   
    public byte[] getHTMLResponseBin() {
    
        return HTMLResponseBin;
    }
    
    public String getCharSet() {
        return charSet;
    }

    public String getRedirectURL() {
    
        return redirectURL;
    }
  
    public String getContentType() {
        return contentType;
    }

    public boolean isCachingHeaderSet() {
        return cachingHeaderSet;
    }    
    
    public boolean isPortalRelativeURLSet() {
        return usesPortalRelativeURLSet;
    }       
        
    
    /**
     * Result of the state clearing done in deserializeReply.
     */
    public boolean isClearState() {
        return m_clearState;
    }
    
    
 
    public boolean refreshHPPagelet() {
        return statusBlock.refreshHPPagelet();
    }
   
    public boolean refreshPagelet() {
        return statusBlock.refreshPagelet();
    }
    
    public String getPgltName() {
        return statusBlock.getPgltName();
    }

    public String getPortalServletURI() {
        return statusBlock.getPortalServletURI();
    }
   
    public String getPortalName() {
        return statusBlock.getPortalName();
    }



   
    private static boolean isAbsoluteURL(String url) {
        int nProtocol = url.indexOf("://");
        int nFirstSlash = url.indexOf("/");
        int nFirstColon = url.indexOf(":");

        
        if (nProtocol == -1) {
            return false;
        } else if (nFirstSlash < nProtocol) {
            return false;
        } else if (nFirstColon < nProtocol) {
            return false;
        } else if (nProtocol > 8) {
            return false;
        }
        return true;
    }

  
    private String absolutize(String strReference, String url) {
        String strReturn = null;
        try {
            if (isAbsoluteURL(url))
            {
                return url;
            }
            URL urlReference = new URL(strReference);
            URL absoluteURL = new URL(urlReference, url);
            strReturn = absoluteURL.toExternalForm();
        } catch (MalformedURLException e) {
            PIAContext ctx = PIAContext.getPIAContext();
            if (null != ctx)
                ctx.log(e,"malformed URL in redirect");
            else
                e.printStackTrace();
            
            strReturn = url;
        }
        return strReturn;
    }

    public String getPtp_C1TimerStr() {
        return m_ptp_C1TimerStr;
    }

    public String getPtp_C2TimerStr() {
        return m_ptp_C2TimerStr;
    }

    /**
     * Returns the value just stored.
     */
    public boolean setPtpPerfTestPage(boolean bValue) {
        m_isPtpPerfTestPage   =  bValue;
        return m_isPtpPerfTestPage;
    }

    public boolean getPtpPerfTestPage() {
        return m_isPtpPerfTestPage;
    }


	
    public JBStateBlob getStateBlob()
    {
        return m_StateBlob;
    }

    public JBStatusBlockList getStatusBlockList()
    {
        return m_statusBlockList;
    }

    public JBStatusBlock getStatusBlock()
    {
        return statusBlock;
    }



    /**
     * Empty unless the last reply carried a "RedirectAnalyticServer" stream.
     */
    public String getRedirectAppServersURLS(){
    	return strRedirectAppServersURLS;
    }
    
   
}
