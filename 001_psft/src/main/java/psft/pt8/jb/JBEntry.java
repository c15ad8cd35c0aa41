package psft.pt8.jb;

import bea.jolt.ApplicationException;
import bea.jolt.JoltException;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

import psft.pt8.adapter.IPSRequestAdapter;
import psft.pt8.adapter.IPSResponseAdapter;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.gen.BuildConstants;
import psft.pt8.net.ExternalConnectInfo;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetSession;
import psft.pt8.net.NetUtils;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.JBStatusBlockList;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PSProperties;
import psft.pt8.util.PortalInfo;

/**
 * Entry point for connecting to an application server session and serving
 * requests through it.
 */
public class JBEntry implements JBConstants, BuildConstants, Serializable
{

	private NetSession objSession; //server net session used by the services
	private JBAPI jbAPI;
	private HtmlUtil htmlUtil;

	private PSProperties 	   properties; //PSTools properties

	private JBStatusBlockList m_listGlobalBlocks; //global status blocks
	private JBStatusBlockList statusBlockList;

	private String imageDir;
	private String imageURL;
	private String cssDir;
	private String cssURL;
	private String jsDir;
	private String jsURL;
	private String chartDir;
	private String chartURL;
	private String helpURL;
	private String expirePage_ContentName;
	private String startPageScript;
	private String timeoutWarningScript;

	private int nSSLRequired;
	private int nByPassSignOn;
	private int nEnableNewWindow;
	private int genExitHelp;
	private int maxSavedState;

	private boolean bConnectionInfo;
	private int nTimezoneOffset;
	private int nSessionTimeout;
	private int nWarningTimeout;
	private int nProcessingWaitTime;
	private int nStatusBlockTimeout;
	private String languageCd;
	private String attachDir;
	private String attachFile;
	private String SSTokenValue;
	private boolean bMakeACopy;
	private int nRelativeURL;
	private ContentList chartList;
    private boolean foundStateBlob = true;
	private int overWriteStateNum = -1;
	private String rptOutDestFormat = "";
	private String psToken = "";
	private String boeRptInst = "";
	private String boeCMS = "";

	public JBEntry()
	{
		super();
		objSession = null;
		jbAPI = new JBAPI();
		htmlUtil = new HtmlUtil();
		properties = new PSProperties();

		imageDir = "";
		imageURL = "";
		cssDir = "";
		cssURL = "";
		jsDir = "";
		jsURL = "";
		chartDir="";
		chartURL="";
		helpURL = "";
		expirePage_ContentName = "";
		startPageScript = "";
		timeoutWarningScript = "";

		nSSLRequired = 0;
		nByPassSignOn = 0;
		nEnableNewWindow = 0;
		genExitHelp = 1;
		maxSavedState = 5;

		bConnectionInfo = true;
		nTimezoneOffset = -1;

		// Default timeouts. The warning value (1080) stays below the session value (1200).
		nSessionTimeout = 1200;
		nWarningTimeout = 1080;
		nProcessingWaitTime = 3000;
		nStatusBlockTimeout = 0;
		languageCd = "ENG";
		attachDir = "";
		attachFile = "";
		SSTokenValue = "";

		bMakeACopy = false;
		nRelativeURL = 1;

		// These global blocks are sized with the default of 5 saved states. A later
		// setMaxStateSaved takes effect for them only when connectWithBlob rebuilds the lists.
		m_listGlobalBlocks = new JBStatusBlockList();
		//display id, state num, max state blob array size
		m_listGlobalBlocks.addJBStatusBlock("PcmObjects", 1, maxSavedState, false, null);
		m_listGlobalBlocks.addJBStatusBlock("PcmGlobals", 1, maxSavedState, false, null);
		m_listGlobalBlocks.addJBStatusBlock("LangCd", 1, maxSavedState, false, null);
		chartList=null;
		statusBlockList = new JBStatusBlockList();
	}

	/********************************************************************************************
	 * Copies an image from a URL into a file. Errors are ignored.
	 * @param sUrl 			  - URL source of the image
	 * @param dir 			  - output destination directory/folder
	 * @param imageNameIn     - input image name
	 * @param imageNameOut    - output image name
	 ***********************************************************************************************/
	public void readWriteImage(String sUrl, String dir, String imageNameIn, String imageNameOut)
	{
	     try
	     {

	         // The image name is appended straight to sUrl, so sUrl must already end with any
	         // separator it needs. The file written may be given a different name.
	         URL urlIn = new URL(sUrl+imageNameIn);
	         BufferedInputStream ins = new
	         BufferedInputStream(urlIn.openStream());
	         ByteArrayOutputStream buf = new ByteArrayOutputStream();
	         try
	         {
	             byte[] chunk = new byte[4096];
	             int n;
	             while ((n = ins.read(chunk)) != -1)
	                 buf.write(chunk, 0, n);
	         }
	         finally
	         {
	             ins.close();
	         }
	         byte[] fileBytes = buf.toByteArray();
	         // create a file to reconstruct the image.
	         File outFile = new File(dir,imageNameOut);
	         outFile.canWrite();
	         FileOutputStream outFileOutput = new
	         FileOutputStream(outFile);
	         try
	         {
	             outFileOutput.write(fileBytes);
	             outFileOutput.flush();
	         }
	         finally
	         {
	             outFileOutput.close();
	         }
	     } catch(Exception e)
	     {
	      return;
	     }
	}

    /**************************************************************************************************************
    * Sets the directories and URLs for content.
    *
    * @param imageFileSys the directory to put image content in
	* @param imageURL the url for image content
	* @param styleSheetFileSys the directory for stylesheet content
	* @param styleSheetURL the url for stylesheet content
	* @param jsFileSys the directory for script content
	* @param jsURL the url for script content
	* @param chartFileSys the directory for chart content
	* @param chartURL the url for chart content
	* @param bMakeACopy  Should a content entry be copied to its directory
	* @param bRelativeURL  Should the URL be passed out as a relative URL (TRUE/FALSE)?
    **************************************************************************************************************/
	public void setContentDir(String imageFileSys, String imageURL,
									String styleSheetFileSys, String styleSheetURL,
									String jsFileSys, String jsURL,
									String chartFileSys, String chartURL,
									boolean bMakeACopy, boolean bRelativeURL)
	{

		imageDir = imageFileSys;
  		this.imageURL = imageURL;

  		cssDir = styleSheetFileSys;
  		this.cssURL = styleSheetURL;

  		jsDir = jsFileSys;
  		this.jsURL = jsURL;
 		this.chartDir=chartFileSys;
 		this.chartURL=chartURL;
 
  		this.bMakeACopy = bMakeACopy;
  		// Stored as 1 or 0 because ICService takes it as an int.
  		if (bRelativeURL)
  		{
  			nRelativeURL = 1;
  		}
  		else
  		{
  			nRelativeURL = 0;
  		}

	}
	/**************************************************************************************************************
	 * Sets the content names.
	 *
	 *@param expirePage_ContentName content name for the expire page
	 *@param startPageScript content name for the start page script
	 *@param timeoutWarningScript content name for the timeout warning script
	****************************************************************************************************************/
	public void setContentNames(String expirePage_ContentName,
									String startPageScript,
									String timeoutWarningScript)
	{
		this.expirePage_ContentName = expirePage_ContentName;
		this.startPageScript = startPageScript;
		this.timeoutWarningScript = timeoutWarningScript;
	}

	public void setHelpUrl(String helpURL)
	{
		this.helpURL = helpURL;
	}

	public void setNoExitHelp(boolean noExitHelp)
	{
		if (noExitHelp)
		{
			genExitHelp = 0;
		}
		else
		{
			genExitHelp = 1;
		}
	}
	public void setConnectionInfo(boolean bConnectionInfo)
	{
		this.bConnectionInfo = bConnectionInfo;
	}

	public void setEnableNewWindow(boolean bEnableNewWindow)
	{
		if (bEnableNewWindow)
		{
			this.nEnableNewWindow = 1;
		}
		else
		{
			this.nEnableNewWindow = 0;
		}
	}

	public void setByPassSignOn(boolean bByPassSignOn)
	{
		if (bByPassSignOn)
		{
			nByPassSignOn = 1;
		}
		else
		{
			nByPassSignOn = 0;
		}
	}

	public void setSSLRequired(boolean bSSLRequired)
	{
		if (bSSLRequired)
		{
			this.nSSLRequired = 1;
		}
		else
		{
			this.nSSLRequired = 0;
		}
	}
	public void setMaxStateSaved(String maxSavedState)
	{
		// Integer.valueOf throws NumberFormatException for null or non-numeric text. The new value
		// applies only to status blocks created afterwards.
		this.maxSavedState = Integer.valueOf(maxSavedState).intValue();
	}
	public void setTimezoneOffset(String timezoneOffset)
	{
		this.nTimezoneOffset = Integer.valueOf(timezoneOffset).intValue();
	}
	/**************************************************************************************************************
	* Sets the timeout values.
	*
	* @param nSessionTimeout session timeout
	* @param nWarningTimeout warning timeout
	* @param nProcessingWaitTime processing wait time
	* @param nStatusBlockTimeout status block timeout
	*
	**************************************************************************************************************/
	public void setSessionTimeout(int nSessionTimeout, int nWarningTimeout, int nProcessingWaitTime, int nStatusBlockTimeout)
	{
		this.nSessionTimeout = nSessionTimeout;
		this.nWarningTimeout = nWarningTimeout;
		this.nProcessingWaitTime = nProcessingWaitTime;
		this.nStatusBlockTimeout = nStatusBlockTimeout;
		//set the same status block timeout value for both lists
		statusBlockList.setStatusBlockTimeout(nStatusBlockTimeout);
		m_listGlobalBlocks.setStatusBlockTimeout(nStatusBlockTimeout);
	}

	/****************************************************************************************************
	 * Builds the request information for an HTTP request and picks the service name
	 * from its IC type.
	 *
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @param urlLoc the url location
	 *
	 **************************************************************************************************************/
	public ICRequestInfo SetRequestInfo(IPSRequestAdapter request, IPSResponseAdapter response, String urlLoc,
										String browserType, String browserVersion, String browserPlatform,
										String browserCompression, String authTokenDomain, boolean bRunningInPortal,
										String userId, String acceptLanguage, int nIDDA) throws Exception
	{
		ICRequestInfo jbRequest = new ICRequestInfo(request, response, urlLoc,
													browserType, browserVersion, browserPlatform,
													browserCompression, authTokenDomain, bRunningInPortal,
													userId, nIDDA);
		// Requires a session, so connect must have succeeded before this is called.
		objSession.getLoginInfo().setAcceptLanguage(acceptLanguage);

		String strICType = jbRequest.getICType();
		// IC types match without regard to case and have long and short forms. "tr" is tree, while
		// "t" alone is template. Any unrecognised type is served as ICPanel.
		if (strICType.equalsIgnoreCase("Panel") || strICType.equalsIgnoreCase("ICPanel") || strICType.equalsIgnoreCase("c"))
			jbRequest.setServiceName("ICPanel");
		else if (strICType.equalsIgnoreCase("Script") || strICType.equalsIgnoreCase("ICScript") || strICType.equalsIgnoreCase("s"))
			jbRequest.setServiceName("ICScript");
		else if(strICType.equalsIgnoreCase("h"))
		    jbRequest.setServiceName("HomepageT");
		else if(strICType.equalsIgnoreCase("t"))
			jbRequest.setServiceName("Template");
		else if (strICType.equalsIgnoreCase("Query") || strICType.equalsIgnoreCase("ICQuery") || strICType.equalsIgnoreCase("q"))
			jbRequest.setServiceName("ICQuery");
		else if (strICType.equalsIgnoreCase("Nav") || strICType.equalsIgnoreCase("ICNav") || strICType.equalsIgnoreCase("n"))
			jbRequest.setServiceName("ICNav");
		else if (strICType.equalsIgnoreCase("WorkList") || strICType.equalsIgnoreCase("ICWorkList") || strICType.equalsIgnoreCase("w"))
			jbRequest.setServiceName("ICWorkList");
		else if (strICType.equalsIgnoreCase("LifeEvent") || strICType.equalsIgnoreCase("ICLifeEvent") || strICType.equalsIgnoreCase("l"))
			jbRequest.setServiceName("ICLifeEvent");
		else if (strICType.equalsIgnoreCase("Tree") || strICType.equalsIgnoreCase("ICTree") || strICType.equalsIgnoreCase("tr"))
			jbRequest.setServiceName("ICTree");
		else
			jbRequest.setServiceName("ICPanel");

		return jbRequest;
	}

	/****************************************************************************************************
     * Processes a request: runs the service, fetches the content it refers to and,
     * if the application server asks for it, repeats the request on another server.
     *
     * @param jbRequest the request information
     *
     **************************************************************************************************************/
    public ICService processRequest(ICRequestInfo jbRequest, JBResult result,
                                    boolean bIsPerfTestPage, IPSPerf perf, PIAPerfEnv env, boolean createCacheBlobOnly)
                                    throws JoltException, IOException
    {
		JBStatusBlock statusBlock = null;
		JBStateBlob stateBlob = null;
		ICService service = null;
		ContentList clist;
		
		if (jbRequest == null)
		{
			result.setError("http request information has not been set");
            return null;
		}

		statusBlock = getRequestedStatusBlock(jbRequest);
		// The pagelet flags are put on the status block before the state blob is looked up.
		if (createCacheBlobOnly)
		{
			statusBlock.setHPPagelet(jbRequest.isHPPagelet());
			statusBlock.setPgltName(jbRequest.getPgltName());
		}
		int reqOverWriteStateNum;
		boolean reqStateBlobFound;
		synchronized (this)
		{
			stateBlob = getRequestedStateBlob(jbRequest, statusBlock);
			reqOverWriteStateNum = overWriteStateNum;
			reqStateBlobFound = foundStateBlob;
		}

		// A null state blob on its own does not stop the request. Only a failed cached-state
		// lookup, where the state number is 9000000 and the cache has nothing, clears
		// foundStateBlob and ends the request with no service.
		if(stateBlob==null && !reqStateBlobFound)
		{
			return null;
		}

		// Lock the status block so that only one thread at a time serves a request for it.
        boolean processRequest = true;
		// Repeats the whole request for as long as the application server answers with redirect
		// URLs. Each pass builds a new ICService from the status block list, status block and
		// state blob left by the previous pass, so later passes continue that work instead of
		// starting again.
		while(processRequest)
        {
            processRequest = false;
			// Only one thread at a time may serve a request for a given status block. The lock is
			// taken on each pass, so after a redirect it is held on the status block the service
			// handed back, not on the one found first.
			synchronized (statusBlock)
            {

				//Create the service
				service = new ICService(
						objSession,
						jbRequest,
						imageURL,
						imageDir,
						cssURL,
						cssDir,
						jsURL,
						jsDir,
						chartURL,
						chartDir,
						nRelativeURL,
						m_listGlobalBlocks,
						statusBlockList,
						statusBlock,
						stateBlob,
						helpURL,
						expirePage_ContentName,
						startPageScript,
						timeoutWarningScript,
						languageCd,
						genExitHelp,
						bConnectionInfo,
						nByPassSignOn,
						nSSLRequired,
						nEnableNewWindow,
						maxSavedState,
						nTimezoneOffset,
						nSessionTimeout,
						nWarningTimeout,
						nProcessingWaitTime,
						jbRequest.getServiceName(),
						perf,
						env);

				// -1 means no overwrite. getRequestedStateBlob resets the value on every call and
				// sets it only when a cached blob was cloned into the current state number.
				if (reqOverWriteStateNum != -1)
				{
					service.setOverWriteStateNum(reqOverWriteStateNum);
				}

				service.setPtpPerfTestPage(bIsPerfTestPage);

				// Request the service.
				service.requestService();

				clist = service.getContentList();

				// The count is recorded only when there is content, so an empty or null list
				// leaves it untouched and fetches nothing.
				if( (clist != null) && (clist.size() > 0) )
				{
					service.setContentRetrievedCount(clist.size());

					//Get the content objects
					GetContentObjService serviceContent = null;
					serviceContent = new GetContentObjService(objSession, imageDir, cssDir, jsDir, clist, bMakeACopy, perf, env);
					serviceContent.requestService();

					// Write the image objects into their directories.
					int count = 0;
					for (int i=0; i<clist.size(); i++)
					{
						ContentEntry c = (ContentEntry)clist.elementAt(i);
						// Only entries of object type 0 are images. Those that came back with no
						// bytes are counted here and fetched afterwards by GetAppImagesService,
						// which is passed the count.
						if (c.nObjType == 0)
						{
							if (c.imageData.length == 0)
							{
								// images without data are fetched separately below
								count++;
							}
							else
							{
							    // if the image is a chart
							    if ( c.getContentType() == 7 ) {
							        // Charts go to chartDir, not imageDir. Their bytes are cleared
							        // after writing, so chartList keeps only the entries, which
							        // disconnect uses to delete the chart files.
							        c.writeEntry(chartDir, bMakeACopy, c.nVersionNum, c.imageData, null);
							        if ( this.chartList == null )
							            this.chartList = new ContentList(10);
							        c.clearImageData();
							        this.chartList.addEntry(c);
							    } else {
							        c.writeEntry(imageDir, bMakeACopy, c.nVersionNum, c.imageData, null);
							    }
							}
						}
					}
					if (count > 0)
					{
						// Fetch the images that came back without data.
						GetAppImagesService serviceAppImages = new GetAppImagesService(objSession, imageDir, clist, count, bMakeACopy);
						serviceAppImages.requestService();
					}
				}
                String strRedirectAppServersURLS = service.getRedirectAppServersURLS();
                if ( !"".equals(strRedirectAppServersURLS) )
                {
                    processRequest = true;
                    //Redirect to another app server and repeat the request there
                    statusBlockList = service.getStatusBlockList();
    				stateBlob = service.getStateBlob();
    				statusBlock = service.getStatusBlock();

                    // Only the first server from the redirect list is used, with no port added.
                    // The Jolt session is ended first, and the login info is then pointed at the
                    // new server. The same objSession is passed to the next ICService.
                    String realAppServer = NetSession.getServerURL(strRedirectAppServersURLS, "");
					objSession.getJoltSession().endSession();
                    objSession.getLoginInfo().setServerURL(realAppServer);
                    jbAPI=null;
					jbAPI = new JBAPI();
					jbAPI.serverURL = realAppServer;
                    continue;
                }
            }
		}//while process request

		return service;
	}

	/**
	 * Returns a status block (creates one if it doesn't exist)
	 * @param jbRequest
	 * @return JBStatusBlock
	 */
	public synchronized JBStatusBlock getRequestedStatusBlock(ICRequestInfo jbRequest)
	{
		JBStatusBlock statusBlock = null;

		String strICType = jbRequest.getICType();
		if ( strICType.equalsIgnoreCase("Script") || strICType.equalsIgnoreCase("ICScript") || strICType.equalsIgnoreCase("s")
				|| strICType.equalsIgnoreCase("h") || strICType.equalsIgnoreCase("t") )
		{
			// Script, homepage and template requests all share the "empty" status block under
			// element 1. If it is not in the list, each call gets its own new block with element
			// -1, which is never added to the list.
			statusBlock = statusBlockList.getStatusBlock("empty", null, 1, "c");
			if (statusBlock == null)
			{
				// No such status block in the list, so use a new one that is not added to the list.
				statusBlock = new JBStatusBlock(-1, "empty", maxSavedState, jbRequest.getPortalInfo());
			}
		}
		else
		{
			int elementNum = -1;
			int stateNum = 1;
			// With no positive state number in the request, a new status block starts at state 1.
			if (jbRequest.getStateNum() > 0)
			{
				stateNum = jbRequest.getStateNum();
			}

			// The list is searched by target and element only when the request names at least one
			// of them.
			if (jbRequest.getTarget().length() > 0 || jbRequest.getElementNum() != -1)
			{
				statusBlock = statusBlockList.getStatusBlock(jbRequest.getTarget(), jbRequest.getPortalInfo(), jbRequest.getElementNum());
			}

			// A request without a target falls back to the "main" status block.
			if (statusBlock == null && (jbRequest.getTarget() == null || jbRequest.getTarget().length()==0))
			{
				statusBlock = statusBlockList.getStatusBlock("main");
			}

			if (statusBlock == null)
			{
				// No status block was found, so a new one is created.
				PortalInfo pi = jbRequest.getPortalInfo();
				if(pi!=null)
				{
					pi.setHPPagelet(jbRequest.isHPPagelet());
					pi.setPgltName(jbRequest.getPgltName());
					pi.setPortalServletURI(jbRequest.getPortalServletURI());
				}
				
				// Element number for the new block. An explicit new-window number wins. With
				// portal info it is 0, unless element 0 already belongs to a different portal host
				// node or portal name, in which case the next free number is used. Without portal
				// info it is 0.
				if(jbRequest.getNewWinNum()!=-1)
				{
					elementNum = jbRequest.getNewWinNum();
				}
				else if(pi!=null)
				{
					elementNum = 0;
					JBStatusBlock zeroStatusBlock = statusBlockList.getStatusBlock(0);
					if (zeroStatusBlock != null)
					{
						String zeroPortalHostNode = null;
						String zeroPortalName = null;
						PortalInfo zeroPI = zeroStatusBlock.getPortalInfo();
						if (zeroPI != null)
						{
							zeroPortalHostNode = zeroPI.getPortalHostNode();
							zeroPortalName = zeroPI.getPortalName();
						}
	
						// If element 0 belongs to another portal, use a new element number.
						if ((zeroPortalHostNode != null && !zeroPortalHostNode.equals(pi.getPortalHostNode())) ||
							(zeroPortalName != null && !zeroPortalName.equals(pi.getPortalName())))
						{
							elementNum = getNextElementNum();
						}
					}
				}
				else
				{
					elementNum = 0;
				}
				// A request for the cached state starts the new status block at state 1.
				if (stateNum == 9000000)
					stateNum = 1;

				statusBlockList.addJBStatusBlock(jbRequest.getTarget(), stateNum, maxSavedState, true, pi, "c", elementNum);

				// Find it again, this time it should be found in the list.
				statusBlock = statusBlockList.getStatusBlock(elementNum);
			}
			else
			{
				//get the element number there.
				elementNum = statusBlock.getElementNum();
			}
		}
		return statusBlock;
	}

	/**
	 *
	 * @param jbRequest
	 * @param statusBlock
	 * @return JBStateBlob
	 */
	public synchronized JBStateBlob getRequestedStateBlob(ICRequestInfo jbRequest, JBStatusBlock statusBlock)
	{
		// Both flags are per instance and reset on every call, so processRequest must read them
		// straight after this call.
		overWriteStateNum = -1;
		foundStateBlob = true;
		JBStateBlob stateBlob = null;
		String icType = jbRequest.getICType();
		int stateNum;
		if (jbRequest.getStateNum() > 0)
			stateNum = jbRequest.getStateNum();
		else
			stateNum = -1;  //no state number requested

		// An empty IC type and script requests get no state blob (null).
		if(icType.length()!= 0 && !icType.equalsIgnoreCase("Script") && !icType.equalsIgnoreCase("ICScript")
				&& !icType.equalsIgnoreCase("s"))
		{
			if (stateNum == -1)
			{
				stateBlob = statusBlock.getCurrStateBlob(icType);
			}
			else if(stateNum == 9000000)
			{
				// take the cached state blob and place it at the current state number
				try
				{
					JBStateBlob specialBlob = JBStateBlob.getFromCache(statusBlock, jbRequest);
					if (specialBlob != null)
					{
						// The cached blob is cloned under the current state number of the "c"
						// blob, whatever the request's IC type. That number is then recorded so
						// the service overwrites that state.
						stateBlob = specialBlob.cloneToState(statusBlock.getCurrStateBlob("c").getstateNum());
						overWriteStateNum = stateBlob.getstateNum();
					}
					else
					{
					    foundStateBlob = false;
					}
				}
				catch (Exception e) {}
			}
			else
			{
				//look for the blob in the status block's state blobs
				stateBlob = statusBlock.getStateBlob(stateNum, icType);
				// An unknown state number falls back to the current blob and leaves it as current.
				// A known one becomes the current blob.
				if (stateBlob == null)
					stateBlob = statusBlock.getCurrStateBlob(icType);
				else
				{
					statusBlock.setCurrStateBlob(stateBlob, icType);
				}
			}

			// Skipped only when the cache lookup came back empty, so that processRequest can stop
			// the request.
			if (foundStateBlob && stateBlob == null)
				{
					stateBlob = statusBlock.getCurrStateBlob(icType);
				}
		} //if icType.length!= 0/

		return stateBlob;
	}

	/**
	 * Loads a properties collection from the properties file given.
	 *
	 * @param fileSpec  a full path and file name filespec that locates and identifies the properties file.
	 * @return A result that carries an error description if loading failed.
	 */
	public JBResult loadPSToolsProperties(String fileSpec)
	{
		if (this.properties == null)
			this.properties = new PSProperties();

		try
		{
			PSProperties.loadFromFileSpec(properties, fileSpec);
		}
		catch (IOException x)
		{
			return new JBResult(x.toString());
		}
		return new JBResult();
	}

	/**
	 * Sets the properties collection to the passed-in one.
	 *
	 * @param PSToolsProp  collection of properties
	 * @return An empty result.
	 */
	public JBResult loadPSToolsProperties(PSProperties PSToolsProp)
	{
		properties = PSToolsProp;
		return new JBResult();
	}

	protected JBAPI getJBAPI()
	{
		return this.jbAPI;
	}

	/**
	 * Gets the NetSession.
	 *
	 * @return The session, or null if there is none.
	 */
	public NetSession getSession()
	{
		return objSession;
	}

	/**
	 * Sets the NetSession. Nothing is done with the old or new session.
	 *
	 * @param sess The session object.
	 */
	public void setSession(NetSession sess)
	{
		this.objSession = sess;
	}

	/**
	 * Connects to the application server.
	 *
	 * @param strAppServer  The application server.
	 * @param strOprId  The user ID.
	 * @param strOprPswd  The user's password.
	 * @return a JBResult value that, on failure, gives a description of the error that occurred.
	 */
	public JBResult connect(
		String strAppServer,
		String strOprId,
		String strOprPswd,
		IPSPerf perf,
		PIAPerfEnv perfenv
		)
	{
		return connectWithBlob(strAppServer,
							   strOprId,
							   strOprPswd,
							   null,
							   "en-us",
							   null,
							   "",
                               0,
                               0,
                               0,
                               0,
                               null,
                               false,
                               perf,
							   perfenv);
	}


	/**
	 * Connects to the application server.
	 *
	 * @param strAppServer		The application server.
	 * @param strOprId			The user ID.
	 * @param strOprPswd		The user's password.
	 * @param httpAcceptLangs	The value of the HTTP "Accept-Language" header.
	 * @param clientName  The name of the client.
	 * @param psWebServerName	The name of the web server.
	 * @param traceSQL   	The SQL trace setting.
	 * @param tracePC 		The PeopleCode trace setting.
	 * @param tracePPR		The PPR trace setting.
	 * @param tracePIA		The PIA trace setting.
	 * @return a JBResult value that, on failure, gives a description of the error that occurred.
	 */
	public JBResult connect(
		String strAppServer,
		String strOprId,
		String strOprPswd,
		String httpAcceptLangs,
		String clientName,
		String psWebServerName,
		int traceSQL,
		int tracePC,
		int tracePPR,
		int tracePIA,
		ICRequestInfo requestInfo,
		boolean enableDebugDumpFile,
		IPSPerf perf,
		PIAPerfEnv perfenv)
	{
		return connectWithBlob(strAppServer,
							   strOprId,
							   strOprPswd,
							   null,
							   httpAcceptLangs,
							   clientName,
							   psWebServerName,
							   traceSQL,
							   tracePC,
							   tracePPR,
							   tracePIA,
							   requestInfo,
							   enableDebugDumpFile,
							   perf,
							   perfenv);
	}

	/**
	 * Connects to the application server given an optional login blob.
	 *
	 * @param appServer		The application server.
	 * @param oprId			The user ID.
	 * @param oprPswd		The user's password.
	 * @param blob      	The login blob, or null.
	 * @param httpAcceptLangs	The value of the HTTP "Accept-Language" header.
	 * @param clientName  The name of the client.
	 * @param psWebServerName	The name of the web server.
	 * @param traceSQL   	The SQL trace setting.
	 * @param tracePC 		The PeopleCode trace setting.
	 * @param tracePPR		The PPR trace setting.
	 * @param tracePIA		The PIA trace setting.
	 * @param enableDebugDumpFile  whether the debug dump file is written
	 * @return a JBResult value that, on failure, gives a description of the error that occurred.
	 */
	public JBResult connectWithBlob(
		String appServer,
		String oprId,
		String oprPswd,
		byte[] blob,
		String httpAcceptLangs,
		String clientName,
		String psWebServerName,
		int traceSQL,
		int tracePC,
		int tracePPR,
		int tracePIA,
		ICRequestInfo requestInfo,
		boolean enableDebugDumpFile,
		IPSPerf perf,
		PIAPerfEnv perfenv)
	{
		JBResult result =null;
		// Every connect discards earlier status blocks and starts fresh lists. The global list is
		// handed to the NetSession.
		jbAPI = new JBAPI();
		htmlUtil = new HtmlUtil();
		this.m_listGlobalBlocks = new JBStatusBlockList();
		this.statusBlockList = new JBStatusBlockList();
		//display id, state num, max state blob array size
		this.m_listGlobalBlocks.addJBStatusBlock("PcmObjects", 1, maxSavedState, false, null);
		this.m_listGlobalBlocks.addJBStatusBlock("PcmGlobals", 1, maxSavedState, false, null);
		this.m_listGlobalBlocks.addJBStatusBlock("LangCd", 1, maxSavedState, false, null);
		ExternalConnectInfo eci=null;
		// A null blob means no external connect info is passed to the session.
		if (blob != null)
		{
			eci = new BlobImplementer(blob);
		}
		String appPort = "";
		String realAppServer = "";

		if (appPort.length() == 0)
		{
			realAppServer = appServer;
		}

		realAppServer = NetSession.getServerURL(appServer, appPort);
		LoginInfo li =new LoginInfo(realAppServer,oprId,oprPswd,null,true);
		// The auth token is taken from the request info, which may be null when the short connect
		// overload is used.
		String authToken = PSAuthenticator.getAuthTokenFromRequest(requestInfo);
		li.setAuthToken(authToken);
		try
		{
			objSession = new NetSession(li, eci,
										clientName,
										psWebServerName,
										traceSQL,
										tracePC,
										tracePPR,
										tracePIA,
										requestInfo,
										this.m_listGlobalBlocks, perf, perfenv);

			li = objSession.getLoginInfo();
			// An empty language code from the server keeps the previous one, which is "ENG" by
			// default.
			if(li.getLanguageCd().length()!=0)
			{
				languageCd = li.getLanguageCd();
			}

			li.setDebugDumpFile(enableDebugDumpFile);
			li.setAcceptLanguage(httpAcceptLangs);
		}
		catch (ApplicationException x)
		{
			// The shared static timeout message takes priority over the exception text. It is
			// cleared after use so it cannot be reported for a later connect.
			if ( NetUtils.authorizedTimeOutMsg != null) 
			{
				result = new JBResult( NetUtils.authorizedTimeOutMsg );
			} 
			else 
			{
				result = new JBResult(x.toString());
			}
			NetUtils.authorizedTimeOutMsg = null;
			return result;
		}
		catch (JoltException e)
		{
			// Error number 8 maps to "LOGON_FAILED". Number 100 gets the "DOWN" prefix. Any other
			// error returns the plain exception text.
			if (e.getErrno() == 8)
			{
				result = new JBResult("LOGON_FAILED");
			}
			else if (e.getErrno() == 100)
			{
				result = new JBResult("DOWN"+e.toString());
			}
			else
				result = new JBResult(e.toString());

			NetUtils.authorizedTimeOutMsg = null;
			return result;

		}
		catch (Exception x)
		{
			return new JBResult(x.toString());
		}
		if (objSession == null)
		{
			return new JBResult("Unexplained NetSession initiation failure");
		}
		if (jbAPI == null)
			jbAPI = new JBAPI();
		// The API keeps the server as passed in, not the URL built by getServerURL.
		jbAPI.serverURL = appServer;
		return new JBResult();
	} //connect
	
	
	/**
	 * Disconnects the session set up by the connect method.
	 * @return an empty result
	 */
	public JBResult disconnect()
	{
		return disconnect(false);
	}

	/**
	 * Disconnects the session set up by the connect method and releases the held objects.
	 * @param bLoggingOut whether the user is logging out
	 * @return an empty result
	 */
	public JBResult disconnect(boolean bLoggingOut)
	{
		// After this call, every method that uses the session or the lists fails until connect
		// succeeds again. getNextElementNum returns -1 in that state.
		if (objSession != null) {
			objSession.endSession(bLoggingOut);
		}
		objSession = null;
		htmlUtil = null;
		jbAPI = null;
		properties = null;
		m_listGlobalBlocks = null;
		statusBlockList = null;
		// Removes the chart files written into chartDir by processRequest.
		if(chartList!=null){
		    chartList.deleteEntries(chartDir);
		    chartList = null;
		}
  		return new JBResult();
	}

	public class BlobImplementer implements ExternalConnectInfo
	{
		byte blob[];
		public BlobImplementer(byte[] blob)
		{
			super();
			this.blob=blob;
		}

		/**
		 * Gets the login blob.
		 * @return The blob.
		 */
		public byte[] getTuxedoConnectInfo(LoginInfo associatedInfo)
		{
			// The same array given to the constructor is returned for every LoginInfo passed in.
			return blob;
		}
	}

	/****************************************************************************************************************
	 * Uploads a file to the server, repeating the service call until all bytes are sent or an error occurs.
	 * @param file          - file object
	 * @param fileSize      - size of the file to be uploaded
	 * @param originalFilename the original name of the file
	 * @param systemFilename the system name of the file
	 * @param saveDir the destination directory
	 * @param checkNum the check value passed to the service
	 * @return an empty result on success, otherwise the return code or the exception text
	 * @throws IOException
	 */

	public JBResult fileUpload(File file, int fileSize, String originalFilename, String systemFilename, String saveDir,
				String checkNum) throws IOException
	{
		int nReturn = 0;
		try
		{
			FileAttachService svc = new FileAttachService(objSession, file,fileSize,originalFilename, systemFilename, saveDir, checkNum);
			svc.requestService();
			// Resends until no bytes remain or the service reports a nonzero return code.
			// reset(null) runs before each repeat.
			while (svc.getBytesRemaining() != 0 && svc.getReturnCode() == 0) {
				svc.reset(null);
				svc.requestService();
			}
			nReturn = svc.getReturnCode();
			attachDir = svc.getSaveDir();
		}
		catch (Exception e)
		{
			return new JBResult( e.toString());
		}

		// A nonzero return code becomes the error text as a decimal string, for example 3 gives
		// "3". The same convention holds for fileView and fileDetach.
		if (nReturn == 0) {
			return new JBResult();
		}
		else {
			String sResult = Integer.toString(nReturn, 10);
			return new JBResult(sResult);
		}
	}


	/*********************************************************************************
	 * Views an attachment and records its directory and file name.
	 * @param jbRequest
	 * @return an empty result on success, otherwise the return code or the exception text
	 * @throws IOException
	 */
	public JBResult fileView(ICRequestInfo jbRequest, String urlinfo, String userfile, String psHome) throws IOException
	{
		int nReturn = 0;
		try
		{
			FileViewService svc = new FileViewService(objSession, urlinfo, userfile, psHome);
			svc.requestService();
			nReturn = svc.getReturnCode();
			attachDir = svc.getSaveDir();
			attachFile = svc.getSaveFile();
		}
		catch (Exception e)
		{
			return new JBResult(e.toString());
		}

		if (nReturn == 0) {
			return new JBResult();
		}
		else {
			String sResult = Integer.toString(nReturn, 10);
			return new JBResult(sResult);
		}
	}

/*********************************************************************************
 * Detaches an attachment and records its directory and file name.
 * @param jbRequest
 * @return an empty result on success, otherwise the return code or the exception text
 */
	public JBResult fileDetach(ICRequestInfo jbRequest, String urlinfo, String userfile, String psHome) throws IOException
	{
		int nReturn = 0;
		try
		{
			FileDetachService svc = new FileDetachService(objSession, urlinfo, userfile, psHome);
			svc.requestService();
			nReturn = svc.getReturnCode();
			attachDir = svc.getSaveDir();
			attachFile = svc.getSaveFile();
		}
		catch (Exception e)
		{
			return new JBResult(e.toString());
		}

		if (nReturn == 0) {
			return new JBResult();
		}
		else {
			String sResult = Integer.toString(nReturn, 10);
			return new JBResult(sResult);
		}
	}

	/************************************************************************************
	 * Replaces a named bind in a string with a value.
	 *************************************************************************************/
	public String replaceNamedBindString(String target, String name, String value)
	{
		return( htmlUtil.replaceNamedBindString(target, name, value) );
	}
	/**
	 * Checks whether the user may access the attachment of a report instance.
	 * @param userId
	 * @param rptInstance
	 * @return result of the CheckAttAuthService in case of no exceptions, otherwise null
	 */
	public String canAccessAtt(String userId, String rptInstance)
	{
		int canView = 0;
		try
		{
			System.out.println("In JBEntry (canAcceAtt()) before constructor is called......."+userId+rptInstance);
			CheckAttAuthService svc = new CheckAttAuthService(objSession, userId, rptInstance);
			System.out.println("In JBEntry (canAcceAtt()) before requestService......."+userId+rptInstance);
			svc.requestService();
			System.out.println("In JBEntry (canAcceAtt()) before IsAuthorized to view......."+userId+rptInstance);
			String rptDir = svc.IsAuthorizedToView();
			System.out.println("In JBEntry (canAcceAtt()) after IsAuthorized to view......."+userId+rptInstance+rptDir);
			return rptDir;
		}
		catch (Exception e)
		{
			return null;
		}
	}


	/**
	 * Gets the BOE report details for a report instance.
	 * @param userId
	 * @param rptInstance
	 * @return the BOE details in case of no exceptions, otherwise null
	 */
	public String GetBOEReport(String userId, String rptInstance) throws IOException
	{
		try
		{
			GetBOEReportInfo svc = new GetBOEReportInfo(objSession, userId, rptInstance);
			svc.requestService();
			// The three fields feed the getters below. On an exception null is returned, and any
			// field set before the failure keeps its new value.
			psToken=svc.getBOEDetails();
			boeCMS = svc.getBOECMS();
			boeRptInst = svc.getBOERptInst();
		}
		catch (Exception e)
		{
			return null;
		}
		return psToken;
	}

	public String getBOEDetails()
	{
		return this.psToken;
	}
	public String getBOERptInst()
	{
		return this.boeRptInst;
	}
	public String getBOECMS()
	{
		return this.boeCMS;
	}

	/**
	 * Checks whether the user may view a report instance.
	 * @param userId
	 * @param rptInstance
	 * @return result of the CheckRptAuthService in case of no exceptions, otherwise null
	 */
	public String CanViewRpt(String userId, String rptInstance) throws IOException
	{
		int canView = 0;
		try
		{
			CheckRptAuthService svc = new CheckRptAuthService(objSession, userId, rptInstance);
			svc.requestService();
			String rptDir = svc.IsAuthorizedToView();
			// The output format is stored only when the authorization call returns normally.
			rptOutDestFormat = svc.getOutDestFormat();
			return rptDir;
		}
		catch (Exception e)
		{

		}
		return null;
	}

	public String getOutFileFormat() throws IOException
	{
		return rptOutDestFormat;

	}

	/**
	 * Checks whether the user has a role.
	 * @param userId
	 * @param roleName
	 * @return result of the CheckUserRoleService in case of no exceptions, otherwise null
	 */
	public String IsUserRole(String userId, String roleName) throws IOException
	{
		try
		{
			CheckUserRoleService svc = new CheckUserRoleService(objSession, userId, roleName);
			svc.requestService();
			String isRoleFlag = svc.getRoleFlag();
			return isRoleFlag;
		}
		catch (Exception e)
		{

		}
		return null;
	}

	/**
	 * Returns the auth token of the session's login information.
	 * @return the auth token
	 */
	public String getAuthToken()
	{
		// These login accessors require a session. They read the object associated under
		// "LoginInfo".
		return ((LoginInfo)this.objSession.getAssociatedObject("LoginInfo")).getAuthToken();
	}

	public boolean isPwdExpired()
	{
		return ((LoginInfo)this.objSession.getAssociatedObject("LoginInfo")).isPwdExpired();
	}

	public int getPwdDaysLeft()
	{
		return ((LoginInfo)this.objSession.getAssociatedObject("LoginInfo")).getPwdDaysLeft();
	}

	public String getResultDoc()
	{
		return ((LoginInfo)this.objSession.getAssociatedObject("LoginInfo")).getResultDoc();
	}

	public int getTimeOutMin()
	{
		return ((LoginInfo)this.objSession.getAssociatedObject("LoginInfo")).getTimeOutMin();
	}

	public String getLanguageCd()
	{
		return this.languageCd;
	}

	public String getAttachDir()
	{
		return this.attachDir;
	}

	public String getAttachFile()
	{
		return this.attachFile;
	}

	/**
     * @return the next element number, or -1 if there is no status block list
     */
    public int getNextElementNum() {
    	return (statusBlockList!=null) ? statusBlockList.getNextElementNum() : -1;
    }

    /**
     * @param num
     */
    public void setNextElementNum(int num) {
    	statusBlockList.setNextElementNum(num);
    }

    public boolean isStateBlobFound()
	{
		return foundStateBlob;
	}
}
