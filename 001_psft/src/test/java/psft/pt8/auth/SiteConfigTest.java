package psft.pt8.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import psft.pt8.WebApp;

/** The start servlet's init loads each site folder of configDir into the site cache. */
public class SiteConfigTest
{
	@Test
	public void siteFolderGivesConfigTablesPagesAndBrowscap() throws Exception
	{
		WebApp app = WebApp.get();
		PSCacheHashTable cache = PSAuthenticator.getPSCacheHashTable();
		assertTrue(((Map) cache.get("ps.discovery.siteList")).containsKey("ps"));
		Properties config = (Properties) cache.get("ps_config_prop");
		assertEquals("//127.0.0.1:" + app.appServer.getPort(), config.getProperty("psserver"));
		assertEquals(app.configDir.getPath() + "/ps", config.getProperty("configPath"));
		assertEquals("Sign in", ((Properties) cache.get("ps_text_ENG_prop")).getProperty("signinTitle"));
		assertEquals("Your User ID and/or Password are invalid.",
			((Properties) cache.get("ps_error_ENG_prop")).getProperty("105"));
		assertTrue(new String((byte[]) cache.get("ps_signin.html"), "UTF-8").contains("<%=useridLabel%>"));
		assertTrue(new String((byte[]) cache.get("ps_browscap"), "UTF-8").contains("\"MSIE \"=IE"));
	}
}
