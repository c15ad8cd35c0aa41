package psft.pt8.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import psft.pt8.WebApp;

/**
 * The web profile of a site: the host's web server is discovered (the WebLogic host stand-in) and
 * the profile comes from the application server's GetWebProfile, unless the site asks for safe mode.
 */
public class WebProfileTest
{
	@Test
	public void profileOfTheAppServerAndDiscoveryReplaceTheDefaults() throws Exception
	{
		WebApp app = WebApp.get();
		String config = WebApp.body(app.open("/psp/ps/PORTAL/NODE/c/MENU.COMP.GBL?cmd=viewconfig&pwd=audit", null));
		assertTrue(config, config.contains("sessionTimeout=1800"));		// SESSIONTIMEOUT of profile DEV
		assertTrue(config, config.contains("helpURL=http://127.0.0.1/help"));
		assertTrue(config, config.contains("ps.discovery.listenPort=" + app.url("").replaceAll(".*:", "")));
		assertTrue(config, !config.contains("INTERNAL DEFAULT SETTINGS"));
		PSCacheHashTable cache = PSAuthenticator.getPSCacheHashTable();
		assertEquals("fr_FR", ((Properties) cache.get("ps_langs_prop")).getProperty("FRA"));
		String rules = cache.get("svc_ps_cookierules.xml").toString();
		assertTrue(rules, rules.contains("<cookie name=\"PS_TOKEN\" secure=\"false\" proxied=\"false\" >"));
		assertTrue(rules, rules.contains("<block domain=\".example.com\" />"));
		assertTrue(rules, rules.contains("<delete_on_logout delete=\"true\" />"));
		String browsers = cache.get("ps_browserprops.xml").toString();
		assertTrue(browsers, browsers.contains("<useragent id=\"Mozilla/5.0 (X11; Linux x86_64) Firefox\" >\n"
			+ "<property name=\"CacheHomePage\" value=\"true\" />"));
		assertTrue(new File(app.configDir, "ps/webprof").isDirectory());		// the profile as loaded, written out
	}

	@Test
	public void reloadReadsTheEditedSiteFiles() throws Exception
	{
		File site = WebApp.get().addSite("edited", "");
		String page = "/psp/edited/PORTAL/NODE/c/MENU.COMP.GBL";
		try {
			assertTrue(WebApp.body(WebApp.get().open(page, null)).contains("<title>Sign in</title>"));
			File text = new File(site, "text.properties");
			Files.write(text.toPath(), new String(Files.readAllBytes(text.toPath()), StandardCharsets.ISO_8859_1)
				.replace("signinTitle=Sign in", "signinTitle=Welcome").getBytes(StandardCharsets.ISO_8859_1));
			WebApp.body(WebApp.get().open(page + "?cmd=reloadconfig&pwd=audit", null));
			assertTrue(WebApp.body(WebApp.get().open(page, null)).contains("<title>Welcome</title>"));
		} finally {
			WebApp.get().removeSite(site);
		}
		assertNull(PSAuthenticator.getPSCacheHashTable().get("edited_config_prop"));	// its folder gone, so is the site
	}

	@Test
	public void safeModeSiteBootsOnTheBuiltInDefaults() throws Exception
	{
		File site = WebApp.get().addSite("safe", "safeMode=true\n");
		try {
			String config = WebApp.body(WebApp.get().open("/psp/safe/PORTAL/NODE/c/MENU.COMP.GBL?cmd=viewconfig&pwd=audit", null));
			assertTrue(config, config.contains("SITE CONFIGURED USING INTERNAL DEFAULT SETTINGS BY REQUEST"));
			assertTrue(config, config.contains("sessionTimeout=1200"));
		} finally {
			WebApp.get().removeSite(site);
		}
	}
}
