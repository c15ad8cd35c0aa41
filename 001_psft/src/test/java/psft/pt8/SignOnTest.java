package psft.pt8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.Test;

import appserver.AuthToken;
import psft.pt8.auth.PSAuthenticator;

/** Sign-on, sign-out, expiry, switch user and the admin pages through the start servlet. */
public class SignOnTest
{
	static final String PAGE = "/psp/ps/PORTAL/NODE/c/MENU.COMP.GBL";

	static Browser signOn(String user, String pwd) throws Exception
	{
		Browser b = new Browser();
		b.get(PAGE);
		String page = b.post(PAGE + "?cmd=login", "userid=" + user + "&pwd=" + pwd);
		assertTrue(page, page.contains("<p>User " + user + ","));
		return b;
	}

	@Test
	public void rightPasswordSignsOnAndSignOutEndsTheSessionAndItsCookies() throws Exception
	{
		Browser b = signOn("PS", "PS");
		assertTrue(b.cookies.keySet().toString(), b.cookies.keySet().containsAll(
				java.util.Arrays.asList("PS_TOKEN", "ExpirePage", "SignOnDefault", "PS_TOKENEXPIRE", "PS_LOGINLIST")));
		String token = b.cookies.get("PS_TOKEN");
		assertTrue(WebApp.get().appServer.data().tokens.containsKey(token));

		String out = b.get(PAGE + "?cmd=logout");
		assertTrue(out, out.contains("<title>Sign in</title>"));
		assertFalse(b.cookies.containsKey("PS_TOKEN"));
		assertEquals("-1", b.cookies.get("PS_LOGINLIST"));
		assertFalse(WebApp.get().appServer.data().tokens.containsKey(token));
		assertTrue(b.get(PAGE).contains("<title>Sign in</title>"));
	}

	@Test
	public void wrongPasswordLockedAccountAndEmptyUserIdComeBackWithTheirErrorText() throws Exception
	{
		Browser b = new Browser();
		assertFalse(b.get(PAGE).contains("Enter your User ID"));	// first visit: no error yet
		String page = b.post(PAGE + "?cmd=login", "userid=PS&pwd=wrong");
		assertTrue(page, page.contains("<p>Your User ID and/or Password are invalid.</p>"));
		assertFalse(b.cookies.containsKey("PS_TOKEN"));
		page = b.post(PAGE + "?cmd=login", "userid=LOCKED1&pwd=LOCKED1");
		assertTrue(page, page.contains("<p>User account LOCKED1 is locked.</p>"));		// the server's message
		page = b.post(PAGE + "?cmd=login", "userid=&pwd=");
		assertTrue(page, page.contains("<p>Enter your User ID and Password.</p>"));
	}

	@Test
	public void tokenOfAnEarlierSignOnSignsOnANewSessionAlsoAfterItsWebSessionTimedOutAndAForgedOneIsRefused() throws Exception
	{
		Browser first = signOn("VP1", "VP1");
		Browser b = new Browser();
		b.cookies.put("PS_TOKEN", first.cookies.get("PS_TOKEN"));
		assertTrue(b.get(PAGE).contains("<p>User VP1,"));

		// the user's timeout (45 minutes) passes: the first web session times out and logs out at
		// its next request, which its token then signs on
		String id = first.cookies.get("JSESSIONID");
		HttpSession session = WebApp.get().jetty.getChildHandlerByClass(SessionHandler.class)
				.getSession(id.substring(0, id.indexOf('.')));
		Date lastAccess = new Date(System.currentTimeMillis() - 46 * 60 * 1000L);
		for (Object name : Collections.list(session.getAttributeNames()))
			if (session.getAttribute((String)name) instanceof Properties)
				((Properties)session.getAttribute((String)name)).put("lastAccess", lastAccess);
		session.setMaxInactiveInterval(1);
		Thread.sleep(1500);
		String page = first.get(PAGE);
		assertTrue(page, page.contains("<p>User VP1,"));
		assertFalse(id.equals(first.cookies.get("JSESSIONID")));

		Browser forged = new Browser();
		forged.cookies.put("PS_TOKEN", AuthToken.issue("PS", "ENG", WebApp.get().appServer.data().domainName, new Date(), 1));
		assertTrue(forged.get(PAGE).contains("<p>Your User ID and/or Password are invalid.</p>"));
	}

	@Test
	public void expireAndLogoutInANewSessionShowTheirPages() throws Exception
	{
		Browser b = new Browser();
		b.cookies.put("ExpirePage", WebApp.get().url("/psp/ps/"));
		assertTrue(b.get(PAGE + "?cmd=expire").contains("Your session has expired"));
		b = new Browser();
		b.cookies.put("ExpirePage", WebApp.get().url("/psp/ps/"));
		assertTrue(b.get(PAGE + "?cmd=logout").contains("<title>Sign in</title>"));
	}

	@Test
	public void expiredAuthCookieEndsTheSessionAndSignOnIsAskedAgain() throws Exception
	{
		Browser b = signOn("PS", "PS");
		assertTrue(b.get(PAGE + "?cmd=expire").contains("Your session has expired"));
		assertTrue(b.get(PAGE).contains("<p>User PS,"));	// the expire page alone ends nothing

		b.cookies.put("PS_TOKENEXPIRE", "17_Dec_2001_10:00:00_GMT");
		assertTrue(b.get(PAGE + "?cmd=expire").contains("Your session has expired"));
		assertFalse(b.cookies.containsKey("PS_TOKEN"));
		assertTrue(b.get(PAGE).contains("<title>Sign in</title>"));

		// the application server has ended the session: the next page ends the web session too
		b = signOn("PS", "PS");
		WebApp.get().appServer.data().tokens.remove(b.cookies.get("PS_TOKEN"));
		String page = b.get(PAGE);
		assertTrue(page, page.contains("The request could not be completed."));
		assertTrue(b.get(PAGE).contains("<title>Sign in</title>"));
	}

	@Test
	public void sessionIdleLongerThanTheSiteTimeoutIsExpired() throws Exception
	{
		WebApp.body(WebApp.get().open(PAGE, null));	// the site boots on its first request
		Properties sessionProp = new Properties();
		sessionProp.put("psHome", "/ps");		// site ps: sessionTimeout 1800 s of its web profile
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> System.currentTimeMillis());
		PSAuthenticator auth = new PSAuthenticator(true, "psp");
		sessionProp.put("lastAccess", new Date(System.currentTimeMillis() - 1790 * 1000L));
		assertFalse(auth.isSessionExpired(sessionProp, session));
		sessionProp.put("lastAccess", new Date(System.currentTimeMillis() - 1810 * 1000L));
		assertTrue(auth.isSessionExpired(sessionProp, session));
	}

	@Test
	public void switchUserTakesTheNewUserOnlyWhereTheServerAllowsIt() throws Exception
	{
		Browser b = signOn("PS", "PS");
		String token = b.cookies.get("PS_TOKEN");
		String page = b.get(PAGE + "?su=VP1&sp=VP1");
		assertTrue(page, page.contains("<p>User VP1,"));
		assertFalse(token.equals(b.cookies.get("PS_TOKEN")));

		// VP1 may not switch: the session ends
		page = b.get(PAGE + "?su=PS&sp=PS");
		assertTrue(page, page.contains("The request could not be completed."));
		assertFalse(b.cookies.containsKey("PS_TOKEN"));
		assertTrue(b.get(PAGE).contains("<title>Sign in</title>"));
	}

	@Test
	public void adminPagesAnswerOnlyWithTheAuditPassword() throws Exception
	{
		Browser b = signOn("VP1", "VP1");
		assertTrue(b.get(PAGE + "?cmd=viewsessionprop").contains("You are not authorized"));
		String props = b.get(PAGE + "?cmd=viewsessionprop&pwd=audit");
		assertTrue(props, props.contains("USERID=VP1"));
		assertTrue(props, props.contains("languageCd=FRA"));
		String config = b.get(PAGE + "?cmd=viewconfig&pwd=audit");
		assertTrue(config, config.contains("auditPWD=audit"));
		assertTrue(b.get(PAGE + "?cmd=resettimeout&pwd=audit").contains("Timeout has been reset!"));
	}
}
