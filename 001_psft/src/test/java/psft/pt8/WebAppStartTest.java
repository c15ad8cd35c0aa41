package psft.pt8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

/** The web application starts: each servlet of web.xml answers. */
public class WebAppStartTest
{
	@Test
	public void startServletServesTheSignInPageWithItsTagsFilled() throws Exception
	{
		HttpURLConnection c = WebApp.get().open("/psp/ps/PORTAL/NODE/c/MENU.COMP.GBL", null);
		String page = WebApp.body(c);
		assertEquals(200, c.getResponseCode());
		assertTrue(page, page.contains("<title>Sign in</title>"));
		assertTrue(page, page.contains("User ID <input"));
		assertTrue(page, !page.contains("<%="));
	}

	@Test
	public void monitorAndPpmiAnswerTheirPingPages() throws Exception
	{
		String monitor = WebApp.body(WebApp.get().open("/monitor/ps/", null));
		assertTrue(monitor, monitor.contains("Ping Test for Monitor Servlet"));
		String ppmi = WebApp.body(WebApp.get().open("/ppmi/ps/", null));
		assertTrue(ppmi, ppmi.contains("Ping successful. Site <b>ps</b> is valid."));
	}
}
