package com.drarirex.pt.ppm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.common.ConfigState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import psft.pt8.WebApp;
import psft.pt8.adapter.FakeHttp;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PerfDomainMonitor;

/**
 * What feeds an agent inside the web application: the correlator each request gets (from the
 * PSPerfCorrelator header, by sampling, or from a named trace kept in a cookie) and the domain
 * monitor's sampling thread.
 */
public class PerfFeedTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Properties site = new Properties();

	@Before
	public void loadSite() throws Exception
	{
		// the site's configuration is loaded by its first request
		WebApp.body(WebApp.get().open("/ppmi/ps/", null));
		site.setProperty("psHome", "/ps");
	}

	@After
	public void clear()
	{
		PSHttpUtil.remove(site, "psperf1WEBSERVER");
		PSHttpUtil.remove(site, "psperfcounter");
		CorrelatorStack.get().clear();
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs PIAPerfUtil's request start on req and returns the correlator it set. */
	private String request(FakeHttp.Request req, FakeHttp.Response resp) throws Exception
	{
		PSHttpServletRequest psreq = new PSHttpServletRequest(req.proxy());
		PIAPerfUtil.setupPerfForPIA(psreq, resp.proxy(), site);
		String corr = IPSPerf.getCurrentCorrelator();
		PIAPerfUtil.finishPerf(psreq, site);
		assertNull(IPSPerf.getCurrentCorrelator());
		return corr;
	}

	@Test
	public void requestsGetTheHeadersCorrelatorASampleOrTheirNamedTrace() throws Exception
	{
		File f = tmp.newFile("pia.log");
		IPSPerf perf = IPSPerf.init("file:" + f.getPath(), "SYS1", "DB", "8.48", 1, "WEBSERVER", false, "",
				"h:80:443", "-1", "/tmp", 0, FileAgentTest.LOG, null, null, null, null);
		ConfigState config = perf.getAgent()._getConfig();
		config.m_bUserTrace = true;
		config.m_nSamplingRate = 2;
		PSHttpUtil.put(site, "psperf1WEBSERVER", perf);

		FakeHttp.Request req = new FakeHttp.Request();
		req.values.put("getPathInfo", "/ps/PORTAL/NODE/c/MENU.COMP.GBL");
		req.headers.put("PSPerfCorrelator", "3|1|9|8|7|OPR|t1|SYSX");
		assertEquals("3|1|9|8|7|OPR|t1|SYSX", request(req, new FakeHttp.Response()));

		// one request in two is sampled
		req.headers.clear();
		String[] samples = new String[4];
		for (int i = 0; i < 4; i++)
			samples[i] = request(req, new FakeHttp.Response()).split("\\|")[1];
		assertEquals("1 0 1 0", String.join(" ", samples));

		// a named trace is started by a request to WEBLIB_PPM and kept in a cookie
		req.values.put("getPathInfo", "/ps/PORTAL/NODE/s/WEBLIB_PPM.ISCRIPT1.FieldFormula.IScript_Start");
		req.values.put("getQueryString", "PPMHCOMMAND=1&PPMHTRACENAME=run1&PPMHFILTER=3");
		FakeHttp.Response resp = new FakeHttp.Response();
		request(req, resp);
		Cookie trace = (Cookie) resp.cookies.get(0);
		assertEquals("PSPerfNamedTrace", trace.getName());
		assertTrue(read(f).contains("run1"));

		req.values.put("getPathInfo", "/ps/PORTAL/NODE/c/MENU.COMP.GBL");
		req.values.remove("getQueryString");
		req.cookies = new Cookie[] { trace };
		String[] corr = request(req, new FakeHttp.Response()).split("\\|");
		assertEquals("3", corr[0]);
		assertEquals("1", corr[1]);
		assertEquals("run1", corr[6]);
		perf.getAgent().shutdown();
	}

	@Test
	public void domainMonitorSamplesTheWebServer() throws Exception
	{
		File f = tmp.newFile("domain.log");
		PerfDomainMonitor m = PerfDomainMonitor.createDomainMonitor(site, "file:" + f.getPath(), "GUIDDM", "DB",
				"8.48", "h:80:443", tmp.getRoot().getPath(), false, null, "PerfMon", null);
		try
		{
			long end = System.currentTimeMillis() + 10000;
			while (!read(f).contains("EventID:\t151") && System.currentTimeMillis() < end)
				Thread.sleep(50);
			String s = read(f);
			assertTrue(s, s.contains("AgentType:\tWEBRESOURCE"));
			assertTrue(s, s.contains("EventID:\t150"));
			assertTrue(s, s.contains("EventID:\t151"));
		}
		finally
		{
			m.siteRemoved("ps", null, PSAuthenticator.getPSCacheHashTable());
		}
	}
}
