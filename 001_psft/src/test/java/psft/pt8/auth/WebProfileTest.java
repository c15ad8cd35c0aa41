package psft.pt8.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

import psft.pt8.WebApp;
import psft.pt8.adapter.FakeHttp;

/**
 * The web profile of a site that is not in safe mode: the server is discovered (here the IBM
 * stand-in) and the profile comes from the application server's GetWebProfile.
 */
public class WebProfileTest
{
	@Test
	public void profileOfTheAppServerOverridesTheDefaults() throws Exception
	{
		WebApp app = WebApp.get();
		WebApp.body(app.open("/psp/ps/PORTAL/NODE/c/MENU.COMP.GBL", null));	// site ps has booted in safe mode
		File site = addSite("prof");
		PSCacheHashTable cache = PSAuthenticator.getPSCacheHashTable();

		final ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getServerInfo")
				? "IBM WebSphere Application Server/6.1" : m.getReturnType() == void.class ? null : "server1");
		ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { ServletConfig.class }, (p, m, a) -> m.getName().equals("getServletContext") ? ctx : null);
		FakeHttp.Request req = new FakeHttp.Request();
		req.values.put("getPathInfo", "/prof/PORTAL/NODE/c/MENU.COMP.GBL");
		System.setProperty("java.naming.factory.initial", "com.ibm.websphere.naming.WsnInitialContextFactory");
		System.setProperty("was.local", "true");
		try {
			assertNull(WebProfile.checkAndLoadProfile(config, req.proxy()));
		} finally {
			System.clearProperty("java.naming.factory.initial");
			System.clearProperty("was.local");
			cache.remove("discoveryMap");
		}
		Properties prof = (Properties) cache.get("prof_config_prop");
		assertEquals("1800", prof.getProperty("sessionTimeout"));		// SESSIONTIMEOUT of profile DEV
		assertEquals("http://127.0.0.1/help", prof.getProperty("helpURL"));
		assertEquals("9080", prof.getProperty("ps.discovery.listenPort"));	// from the discovery
		assertNull(prof.getProperty("ps.discovery.error"));
		assertEquals("fr_FR", ((Properties) cache.get("prof_langs_prop")).getProperty("FRA"));
		String rules = cache.get("svc_prof_cookierules.xml").toString();
		assertTrue(rules, rules.contains("<cookie name=\"PS_TOKEN\" secure=\"false\" proxied=\"false\" >"));
		assertTrue(rules, rules.contains("<block domain=\".example.com\" />"));
		assertTrue(rules, rules.contains("<delete_on_logout delete=\"true\" />"));
		String browsers = cache.get("prof_browserprops.xml").toString();
		assertTrue(browsers, browsers.contains("<useragent id=\"Mozilla/5.0 (X11; Linux x86_64) Firefox\" >\n"
			+ "<property name=\"CacheHomePage\" value=\"true\" />"));

		assertTrue(new File(site, "webprof").isDirectory());		// the profile as loaded, written out

		// the site's folder removed, the site is gone from the cache
		removeSite(site);
		assertNull(cache.get("prof_config_prop"));
	}

	@Test
	public void unknownWebServerOutOfSafeModeRefusesTheSite() throws Exception
	{
		File site = addSite("nosafe");
		try {
			HttpURLConnection c = WebApp.get().open("/psp/nosafe/PORTAL/NODE/c/MENU.COMP.GBL", null);
			assertEquals(500, c.getResponseCode());
			assertTrue(!WebApp.body(c).contains("<title>Sign in</title>"));
		} finally {
			removeSite(site);
		}
	}

	/** a copy of site ps out of safe mode, loaded into the cache */
	private static File addSite(String name) throws Exception
	{
		WebApp app = WebApp.get();
		File site = new File(app.configDir, name);
		site.mkdirs();
		for (File f : new File(app.configDir, "ps").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(site, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		File cfg = new File(site, "configuration.properties");
		String text = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.ISO_8859_1);
		Files.write(cfg.toPath(), (text.replace("safeMode=true", "safeMode=false")
			+ "\nWebUserId=PS\nWebPassword=PS\n").getBytes(StandardCharsets.ISO_8859_1));	// who asks for the profile
		PSAuthenticator.getPSCacheHashTable().loadAllProps(app.configDir.listFiles(), null, app.configDir.getPath());
		return site;
	}

	private static void removeSite(File site) throws Exception
	{
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(site.toPath())) {
			files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		WebApp app = WebApp.get();
		PSAuthenticator.getPSCacheHashTable().loadAllProps(app.configDir.listFiles(), null, app.configDir.getPath());
	}
}
