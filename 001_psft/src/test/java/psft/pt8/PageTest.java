package psft.pt8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
}
