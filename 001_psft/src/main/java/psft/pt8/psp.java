package psft.pt8;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PIAPerfMonResponseWrapper;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.WebProfile;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheInfoImpl;
import psft.pt8.cache.handler.MenuCacheHandler;
import psft.pt8.gen.Logger;
import psft.pt8.jb.FileDetachService;
import psft.pt8.jb.ICService;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.util.Content;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PerfDomainMonitor;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PSSessionProp;
import psft.pt8.util.RPSSettings;
import psft.pt8.wl.FileAttach;

/**
 * The servlet that signs users on and serves pages, mapped at /psp/* and /psc/*. The path is
 * /<site>/<portal>/<node>/<IC type>/<content id>. cmd=login signs on (userid, pwd), cmd=logout
 * signs out, cmd=expire ends the session, su switches user, and the admin commands (viewconfig,
 * reloadconfig, viewsessionprop, resettimeout, resetlog) answer behind auditPWD; cmd=attach and
 * cmd=viewattach carry attachments. Any other request of a signed-on session is a page request
 * handed to JBEntry; without one it gets the sign-in page.
 */
public class psp extends HttpServlet
{
	private ServletConfig m_config = null;

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		PIAContext.getPIAContext().init1(config);
		PSAuthenticator.initConfiguration(config);
		m_config = config;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
	{
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
	{
		// Same answer to the profile check as the monitor servlet.
		Object result = WebProfile.checkAndLoadProfile(m_config, req);
		if (result != null)
		{
			if (result instanceof Cookie)
				resp.addCookie((Cookie)result);
			else
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, result.toString());
			return;
		}

		PSHttpServletRequest psreq = new PSHttpServletRequest(req);
		PSHttpServletResponse psresp = new PSHttpServletResponse(new PIAPerfMonResponseWrapper(resp));
		String sessionPropName = PSHttpUtil.getSessionPropName(psreq, "psp");
		PSAuthenticator auth = new PSAuthenticator(true, sessionPropName);

		HttpSession session = req.getSession(true);
		Properties sessionProp = (Properties)session.getAttribute(sessionPropName);
		if (sessionProp == null)
		{
			sessionProp = new PSSessionProp();
			session.setAttribute(sessionPropName, sessionProp);
		}
		PSAuthenticator.setPSHome(sessionProp, psreq);
		psreq.init(sessionProp, (RPSSettings)PSHttpUtil.get(sessionProp, "RPSSettings"));

		String cmd = psreq.getParameter("cmd");
		if (cmd == null)
			cmd = "";
		// the site's performance agent (where the site enables it) and domain monitor
		if (PIAPerfUtil.getPSPerf(psreq, sessionProp) == null)
			PIAPerfUtil.reinitializePSPerf(psreq, sessionProp);
		String site = PSHttpUtil.getPSHomePrefixNS(sessionProp.getProperty("psHome"));
		PerfDomainMonitor domainMonitor = PerfDomainMonitor.getDomainPerf(site);
		long start = System.currentTimeMillis();
		if (domainMonitor != null)
			domainMonitor.threadBusy(site);
		try
		{
			// per-request performance tracing: correlator, sampling, named trace
			PIAPerfUtil.setupPerfForPIA(psreq, resp, sessionProp);
			// this servlet is the portal: its sign-out and expiry end the session and its cookies
			// (a new session is configured first, as sign-on would, for the expire cookie check)
			if (cmd.equalsIgnoreCase("logout") || cmd.equalsIgnoreCase("expire"))
			{
				if (!auth.isConfigured(sessionProp, psreq))
					auth.setSessionConfig(psreq, psresp);
				auth.setLogoutControl(psreq, true);
			}
			if (cmd.equalsIgnoreCase("logout"))
				auth.onLogout(psreq, psresp);
			else if (cmd.equalsIgnoreCase("expire"))
				auth.onExpire(psreq, psresp);
			else if (cmd.equalsIgnoreCase("viewconfig"))
				auth.onViewConfig(psreq, psresp, m_config);
			else if (cmd.equalsIgnoreCase("reloadconfig"))
				auth.onReloadConfig(psreq, psresp, m_config);
			else if (cmd.equalsIgnoreCase("viewsessionprop"))
				auth.onViewSessionProp(psreq, psresp);
			else if (cmd.equalsIgnoreCase("resettimeout"))
				auth.onResetTimeout(psreq, psresp);
			else if (cmd.equalsIgnoreCase("resetlog"))
				auth.onResetlog(psreq, psresp, Logger.getSingleton());
			else
				servePage(psreq, psresp, auth, sessionProp, cmd.equalsIgnoreCase("login"));
		}
		catch (Exception e)
		{
			PIAContext.getPIAContext().log(e, "psp: request failed");
			auth.handleException(psreq, psresp);
		}
		finally
		{
			PIAPerfUtil.finishPerf(psreq, sessionProp);
			if (domainMonitor != null)
			{
				domainMonitor.updateHitCount(req.getServletPath(), site, System.currentTimeMillis() - start);
				domainMonitor.threadFree(site);
			}
		}
		psresp.flushBuffer();
	}

	private void servePage(PSHttpServletRequest psreq, PSHttpServletResponse psresp, PSAuthenticator auth,
			Properties sessionProp, boolean bLogin) throws Exception
	{
		JBEntry jb = (JBEntry)sessionProp.get("JBridge");
		boolean bSignedOn = jb != null && jb.getSession() != null;
		if (bSignedOn && auth.isSessionExpired(sessionProp, psreq.getSession(false)))
		{
			auth.onExpire(psreq, psresp);
			return;
		}
		if (bSignedOn)
			sessionProp.put("lastAccess", new java.util.Date());	// the timeout counts from the last request
		if (bSignedOn && psreq.getParameter("su") != null)
		{
			if (!auth.onSwitchUser(psreq, psresp))
			{
				auth.handleException(psreq, psresp);
				return;
			}
		}
		else if (bLogin || !bSignedOn)
		{
			if (!auth.authenticate(psreq, psresp, getServletContext().getServerInfo(), false, bLogin))
				return;
			jb = (JBEntry)sessionProp.get("JBridge");
		}
		else if (!auth.verifySession(psreq, psresp, jb.getSession()))
		{
			return;
		}

		String cmd = psreq.getParameter("cmd");
		if (JBConstants.ATTACH.equalsIgnoreCase(cmd) || JBConstants.VIEWATTACH.equalsIgnoreCase(cmd))
		{
			attachment(psreq, psresp, jb, sessionProp, JBConstants.ATTACH.equalsIgnoreCase(cmd));
			return;
		}
		// the user's cache context; where the site caches menus (cacheMenuOnWebServer) a held one is served
		CacheInfo cacheInfo = new CacheInfoImpl(sessionProp, psreq);
		MenuCacheHandler menus = new MenuCacheHandler();
		Cache menu = menus.handleRequestForCache(psreq, cacheInfo);
		if (menu != null)
		{
			Content c = (Content)menu.getObject();
			psresp.setContentType(c.getContentType());
			PSHttpUtil.writeResponseBin(psreq, psresp, sessionProp, c.getData(), c.getContentType());
			return;
		}

		// content the pages name (images, style sheets, scripts, charts) goes below the site's home
		String psHome = sessionProp.getProperty("psHome");
		String[] names = { "imagefilesys", "imageURL", "cssfilesys", "cssURL", "jsfilesys", "jsURL", "chartfilesys", "chartURL" };
		String[] dir = new String[names.length];
		for (int i = 0; i < names.length; i++)
		{
			dir[i] = (i % 2 == 0 ? PSHttpUtil.getBasePhysicalPath(psreq, psHome) : psreq.getContextPath() + psHome)
					+ PSHttpUtil.getFieldValue(sessionProp, names[i]);
			if (i % 2 == 0)
				new File(dir[i]).mkdirs();
		}
		jb.setContentDir(dir[0], dir[1], dir[2], dir[3], dir[4], dir[5], dir[6], dir[7], false, true);

		CPSHttpRequest request = new CPSHttpRequest(psreq, false, null, "PS_TOKEN");
		CPSHttpResponse response = new CPSHttpResponse(psresp);
		ICRequestInfo info = jb.SetRequestInfo(request, response,
				PSHttpUtil.getServletFullLoc(psreq, sessionProp),
				sessionProp.getProperty("browserType"), sessionProp.getProperty("browserVersion"),
				sessionProp.getProperty("browserPlatform"), new PSHttpUtil().getBrowserCompression(psreq, sessionProp),
				PSAuthenticator.getAuthTokenDomain(sessionProp), auth.runningInPortal(psreq),
				sessionProp.getProperty("USERID"), psreq.getHeader("Accept-Language"), 0);
		info.setCacheInfo(cacheInfo);
		JBResult result = new JBResult();
		ICService service = jb.processRequest(info, result, false, PIAPerfUtil.getPSPerf(psreq, sessionProp),
				PIAPerfUtil.getPSPerfEnv(psreq, sessionProp), false);
		if (service == null || !result.getSucceeded())
		{
			auth.handleException(psreq, psresp);
			return;
		}
		String redirect = service.getRedirectURL();
		if (redirect != null && redirect.length() > 0)
		{
			psresp.sendRedirect(redirect);
			return;
		}
		String contentType = service.getContentType();
		if (contentType == null || contentType.length() == 0)
			contentType = "text/html";
		contentType += "; CHARSET=" + service.getCharSet();
		menus.handleResponseForCache(psreq, new Content(service.getHTMLResponseBin(), null, contentType), response, cacheInfo);
		PSHttpUtil.writeResponseBin(psreq, psresp, sessionProp, service.getHTMLResponseBin(), contentType);
	}

	/**
	 * cmd=attach: a multipart post (file part #ICOrigFileName, checknum, maxfilesize in KB) whose
	 * file goes to the application server; the answer is the result code and the server's directory.
	 * cmd=viewattach&dir=...&file=...: the file is brought from the server (action=4 detaches it)
	 * and sent back.
	 */
	private void attachment(PSHttpServletRequest psreq, PSHttpServletResponse psresp, JBEntry jb,
			Properties sessionProp, boolean bUpload) throws Exception
	{
		if (bUpload)
		{
			FileAttach fa = new FileAttach(psreq, psreq.getSession(false), sessionProp);
			File file = fa.getFileAttachment();
			JBResult result;
			try
			{
				result = fa.bTooBig ? new JBResult(JBConstants.ATTACHMENT_FILEEXCEEDSMAXSIZE)
					: file == null ? new JBResult(JBConstants.ATTACHMENT_NOFILENAME)
					: jb.fileUpload(file, fa.getFilesize(), fa.getFileorigName("#ICOrigFileName"),
							fa.getFilesystemName("#ICOrigFileName"), fa.getSaveDirectory(), fa.getCheckNum());
			}
			finally
			{
				fa.cleanup();
			}
			String code = result.getSucceeded() ? JBConstants.ATTACHMENT_SUCCESS : result.getErrorItems()[0].getText();
			psresp.setContentType("text/plain; charset=UTF-8");
			psresp.getOutputStream().write(("result=" + code + "\ndir=" + (result.getSucceeded() ? jb.getAttachDir() : "")
					+ "\n").getBytes("UTF-8"));
			return;
		}
		File home = new File(System.getProperty("java.io.tmpdir"), "psft" + sessionProp.getProperty("psHome"));
		String name = psreq.getParameter("file");
		JBResult result = "4".equals(psreq.getParameter("action"))
				? jb.fileDetach(null, psreq.getParameter("dir"), name, home.getPath())
				: jb.fileView(null, psreq.getParameter("dir"), name, home.getPath());
		if (!result.getSucceeded())
		{
			psresp.sendError(HttpServletResponse.SC_NOT_FOUND, "result=" + result.getErrorItems()[0].getText());
			return;
		}
		File file = new File(home.getPath() + jb.getAttachDir(), jb.getAttachFile());
		psresp.setContentType("application/octet-stream");
		psresp.setHeader("Content-Disposition", ("4".equals(psreq.getParameter("action")) ? "attachment" : "inline")
				+ "; filename=\"" + jb.getAttachFile() + "\"");
		FileDetachService.returnFile(file.getPath(), psresp.getOutputStream());
		file.delete();
		file.getParentFile().delete();
	}
}
