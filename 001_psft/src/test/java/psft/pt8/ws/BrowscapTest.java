package psft.pt8.ws;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psft.pt8.Browser;

/** The browser is told apart at sign-on from its User-Agent and the site's browscap file. */
public class BrowscapTest
{
	private static String detected(String userAgent) throws Exception
	{
		Browser b = new Browser();
		b.userAgent = userAgent;
		b.post("/psp/ps/PORTAL/NODE/c/MENU.COMP.GBL?cmd=login", "userid=PS&pwd=PS");
		String props = b.get("/psp/ps/PORTAL/NODE/c/MENU.COMP.GBL?cmd=viewsessionprop&pwd=audit");
		return props.substring(props.indexOf("browserType="), props.indexOf('\n', props.indexOf("browserType=")))
			+ " " + props.substring(props.indexOf("browserVersion="), props.indexOf('\n', props.indexOf("browserVersion=")))
			+ " " + props.substring(props.indexOf("browserPlatform="), props.indexOf('\n', props.indexOf("browserPlatform=")));
	}

	@Test
	public void typeVersionAndPlatformComeFromTheUserAgent() throws Exception
	{
		String d = detected("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.1 Safari/537.36");
		assertTrue(d, d.equals("browserType=CHROME browserVersion=120.0.1 browserPlatform=WINNT"));
		d = detected("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
		assertTrue(d, d.equals("browserType=IE browserVersion=6.0 browserPlatform=WINXP"));
		// Firefox always counts as version 7.0
		d = detected("Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0");
		assertTrue(d, d.equals("browserType=FIREFOX browserVersion=7.0 browserPlatform=UX_LINUX"));
		d = detected("curl/8.0");
		assertTrue(d, d.equals("browserType=Others browserVersion=0 browserPlatform=WIN"));
	}
}
