package psft.pt8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import appserver.AppServer;
import appserver.ServiceHandler;
import psft.pt8.auth.PSAuthenticator;

/** Page requests of a signed-on session through JBEntry and ICService to the stand-in server. */
public class PageTest
{
	@Test
	public void componentPageKeepsItsStateFromRequestToRequest() throws Exception
	{
		Browser b = SignOnTest.signOn("PS", "PS");
		String page = b.get(SignOnTest.PAGE);
		assertTrue(page, page.contains("<title>Sample Component</title>"));
		assertTrue(page, page.contains("User PS, market GBL, state 2"));
		// its style sheet was fetched from the server into the site's content folder
		assertEquals("body { font-family: sans-serif; }", b.get("/ps/cache/SITESTYLE_3.css"));

		page = b.post(SignOnTest.PAGE, "ICStateNum=2&ICElementNum=0&NAME=Ann&EMAIL=ann%40example.com&ICAction=Save");
		assertTrue(page, page.contains("state 3</p>\n<p>Saved.</p>"));
		assertTrue(page, page.contains("name=\"EMAIL\" value=\"ann@example.com\""));
		// the next page starts from state 3 and keeps its values; back at state 2 they are not there
		assertTrue(b.get(SignOnTest.PAGE + "?ICStateNum=3").contains("state 4</p>"));
		page = b.get(SignOnTest.PAGE + "?ICStateNum=3");
		assertTrue(page, page.contains("name=\"NAME\" value=\"Ann\""));
		page = b.get(SignOnTest.PAGE + "?ICStateNum=2");
		assertTrue(page, page.contains("name=\"NAME\" value=\"\""));
	}

	@Test
	public void componentsAnswerByUserAndOtherServicesByContentType() throws Exception
	{
		Browser b = SignOnTest.signOn("VP1", "VP1");
		assertTrue(b.get("/psp/ps/PORTAL/NODE/c/USERS.USER_EDIT.GBL").contains("You are not authorized"));
		assertTrue(b.get("/psc/ps/PORTAL/NODE/c/NO.SUCH.GBL").contains("does not exist"));
		String script = b.get("/psc/ps/PORTAL/NODE/s/WEBLIB_A.F.FieldFormula.IScript_B?x=1");
		assertEquals("ICScript WEBLIB_A.F.FieldFormula.IScript_B for VP1 x=1\n", script);
		assertTrue(b.contentType, b.contentType.startsWith("text/plain"));
	}

	@Test
	public void menuAskedAgainComesFromTheWebServerWhereTheSiteCachesMenus() throws Exception
	{
		String menu = "/psc/ps/PORTAL/NODE/s/WEBLIB_MENU.NAV.FieldFormula.IScript_Menu?FolderPath=PORTAL_ROOT_OBJECT.MENU";
		AppServer server = WebApp.get().appServer;
		ServiceHandler script = server.services().get("ICScript");
		AtomicInteger calls = new AtomicInteger();
		server.register("ICScript", call -> { calls.incrementAndGet(); script.handle(call); });
		Browser vp1 = SignOnTest.signOn("VP1", "VP1"), vp2 = SignOnTest.signOn("VP2", "VP2"), vp3 = SignOnTest.signOn("VP3", "VP3");
		Properties config = (Properties)PSAuthenticator.getPSCacheHashTable().get("ps_config_prop");
		config.setProperty("cacheMenuOnWebServer", "true");
		try
		{
			String own = vp1.get(menu);
			assertTrue(own, own.contains("Favorites of VP1"));
			assertEquals(own, vp1.get(menu));
			assertEquals(1, calls.get());
			// the same roles: the public menu, once from the server, then from the cache
			String shared = vp2.get(menu);
			assertFalse(shared, shared.contains("Favorites"));
			assertEquals(shared, vp3.get(menu));
			assertEquals(2, calls.get());
			assertTrue(vp3.get(SignOnTest.PAGE).contains("<p>User VP3,"));	// no menu: a page as before
			config.setProperty("cacheMenuOnWebServer", "false");
			vp3.get(menu);
			assertEquals(3, calls.get());
		}
		finally
		{
			config.setProperty("cacheMenuOnWebServer", "false");
			server.register("ICScript", script);
		}
	}

	@Test
	public void cachedPageletStateServesTheRequestForStateNineMillion() throws Exception
	{
		Browser b = SignOnTest.signOn("PS", "PS");
		String pagelet = b.get(SignOnTest.PAGE + "?PortalCrefName=SAMPLE&PSCache-Control=public,max-age=600");
		assertTrue(pagelet, pagelet.contains("name=\"ICStateNum\" value=\"9000000\""));
		String page = b.post(SignOnTest.PAGE, "ICStateNum=9000000&ICElementNum=0&NAME=Ann&ICAction=Save");
		assertTrue(page, page.contains("state 2</p>\n<p>Saved.</p>"));
		assertTrue(b.get(SignOnTest.PAGE + "?ICStateNum=2").contains("name=\"NAME\" value=\"Ann\""));
	}
}
