package psft.pt8.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import appserver.AuthToken;
import psft.pt8.adapter.FakeHttp;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;

public class HelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] PAGE = "<html><body>Sign in</body></html>".getBytes();

	@Test
	public void signOnTokenGivesLanguageAndIssueTime() throws Exception {
		Date issued = new GregorianCalendar(2026, Calendar.MARCH, 4, 5, 6, 7).getTime();
		PSAuthToken token = new PSAuthToken();
		token.init(AuthToken.issue("PTDMO", "ENG", "APPDOM", new Date(issued.getTime() + 890), 3));
		assertEquals("ENG", token.getOprLang());
		assertEquals("2026-03-04-05.06.07.890000", token.getIssuedOn());
		assertEquals(issued, token.getIssueDate());
		assertEquals(890000, token.getIssueSubsec());
	}

	@Test
	public void queryAndPostDataKeepEveryValueOfAName() {
		String q = "a=1&a=2&flag&t=x+y%26z%C3%A9";
		Hashtable h = PSHttpUtil.parseQueryString(q);
		assertArrayEquals(new String[] { "1", "2" }, (String[]) h.get("a"));
		assertArrayEquals(new String[] { "" }, (String[]) h.get("flag"));
		assertArrayEquals(new String[] { "x y&z\u00e9" }, (String[]) h.get("t"));
		Hashtable p = PSHttpUtil.parsePostData(q.length(), stream(q));
		assertArrayEquals(new String[] { "x y&z\u00e9" }, (String[]) p.get("t"));

		Params params = Params.parseParams("?row=1&&row=2&note=a%20b&");
		assertArrayEquals(new String[] { "1", "2" }, params.getParamameterValues("row"));
		assertEquals("a b", params.getParam("note").getValue());
	}

	@Test
	public void badEscapesAndShortBodiesGiveNoParameters() {
		try {
			PSHttpUtil.parseQueryString("t=%C3%A9&a=%zz");
			fail("bad escape accepted");
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(PSHttpUtil.parsePostData(10, stream("a=1")).isEmpty());
	}

	@Test
	public void escaperTypesDifferInWhatTheyEscape() {
		String s = "a b.c%d;\u00e9";
		String cookie = new Escaper(Escaper.COOKIE).escape(s);
		assertEquals("a%20b%2ec%25d%3b%c3%a9", cookie);
		assertEquals("a%20b.c%25d%3b%c3%a9", new Escaper(Escaper.URL).escape(s));
		assertEquals("a b.c%d%3b%c3%a9", new Escaper(Escaper.URL2).escape(s));
		assertEquals(s, new Escaper(Escaper.COOKIE).unescape(cookie));
		assertEquals("50%zz", new Escaper(Escaper.COOKIE).unescape("50%zz"));
	}

	@Test
	public void pathGivesItsPartsAndSiteLosesItsWindowNumber() {
		PSPathUtil p = new PSPathUtil("/ps_2/PORTAL/NODE/c/X.GBL");
		assertEquals("ps_2|PORTAL|NODE|X.GBL", p.getPSHome() + "|" + p.getPortal() + "|" + p.getNode() + "|" + p.getContentID());
		assertEquals(PSPathUtil.COMPONENT, p.getContentType());
		assertEquals(PSPathUtil.PSC, p.getNodeType());
		assertEquals(PSPathUtil.PSP, new PSPathUtil("/ps/PORTAL/NODE/h/HOME").getNodeType());
		assertEquals("ps", PSPathUtil.cleanupPsHome("ps_2"));
		assertEquals("ps_hr", PSPathUtil.cleanupPsHome("ps_hr"));
	}

	@Test
	public void pageTagsTakeSessionValuesAndUnknownNamesAreDropped() {
		Properties sp = site();
		sp.setProperty("userName", "VP1");
		assertEquals("Hi VP1!.", new PSHttpUtil().sessionValueFilter(sp, null, "Hi <%=userName%>!<%=noSuchName%>."));
		assertEquals("<td width=50%>VP1", new PSHttpUtil().sessionValueFilter(sp, null, "<td width=50%><%=userName%>"));
	}

	@Test
	public void responseIsCompressedOnlyForABrowserThatAcceptsIt() throws Exception {
		FakeHttp.Response gz = new FakeHttp.Response();
		send("gzip, deflate", "FIREFOX", "5.0", gz);
		assertEquals("gzip", gz.headers.get("Content-Encoding"));
		assertArrayEquals(PAGE, read(new GZIPInputStream(new ByteArrayInputStream(gz.body.toByteArray()))));

		FakeHttp.Response zip = new FakeHttp.Response();
		send("compress", "FIREFOX", "5.0", zip);
		assertEquals("compress", zip.headers.get("Content-Encoding"));
		ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip.body.toByteArray()));
		z.getNextEntry();
		assertArrayEquals(PAGE, read(z));

		FakeHttp.Response plain = new FakeHttp.Response();
		send(null, "FIREFOX", "5.0", plain);
		assertNull(plain.headers.get("Content-Encoding"));
		assertArrayEquals(PAGE, plain.body.toByteArray());
		// Netscape 4 never gets a compressed response
		FakeHttp.Response ns = new FakeHttp.Response();
		send("gzip", "NETSCAPE", "4.7", ns);
		assertNull(ns.headers.get("Content-Encoding"));
	}

	@Test
	public void cookiesAreReadByNameAndDeletedForTheirDomain() throws Exception {
		FakeHttp.Request fake = new FakeHttp.Request();
		fake.cookies = new Cookie[] { new Cookie("PS_TOKEN", "tok"), new Cookie("expirepage", "http://web1/psp/ps/") };
		PSHttpServletRequest req = new PSHttpServletRequest(fake.proxy());
		assertEquals("tok", PSHttpUtil.getCookieValue(req, "PS_TOKEN"));
		assertEquals("", PSHttpUtil.getCookieValue(req, "PS_LOGINLIST"));
		assertEquals("http://web1/psp/ps/", PSHttpUtil.getPortalURI(req));

		PSHttpServletResponse resp = new PSHttpServletResponse(new FakeHttp.Response().proxy());
		PSHttpUtil.deleteCookie(PSHttpUtil.getCookie(req, "PS_TOKEN"), ".example.com", resp);
		Cookie gone = resp.getCookie("PS_TOKEN");
		assertEquals("", gone.getValue());
		assertEquals(0, gone.getMaxAge());
		assertEquals("/", gone.getPath());
		assertEquals(".example.com", gone.getDomain());
	}

	@Test
	public void fileRemoverDeletesTheFileAndItsFolderAfterItsTime() throws Exception {
		File dir = tmp.newFolder("view");
		assertTrue(new File(dir, "report.pdf").createNewFile());
		new FileRemover(dir.getPath(), "report.pdf", "1");
		assertTrue(dir.exists());
		for (int i = 0; i < 100 && dir.exists(); i++)
			Thread.sleep(100);
		assertFalse(dir.exists());
	}

	@Test
	public void dirRemoverClearsOnlyEntriesOlderThanADay() throws Exception {
		File old = tmp.newFolder("base", "U1");
		assertTrue(new File(old, "a.txt").createNewFile());
		assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
		File fresh = tmp.newFolder("base", "U2");
		assertTrue(new File(fresh, "b.txt").createNewFile());
		new DirRemover(old.getParent());
		assertFalse(old.exists());
		assertTrue(new File(fresh, "b.txt").exists());
	}

	private static Properties site() {
		// the values a loaded site's profile gives by default, so the cache may be there or not
		Properties sp = new Properties();
		sp.setProperty("psHome", "/ps");
		sp.setProperty("languageCd", "ENG");
		sp.setProperty("compressResponse", "true");
		sp.setProperty("compressQuery", "true");
		sp.setProperty("enableBrowserCache", "true");
		return sp;
	}

	private static void send(String acceptEncoding, String browser, String version, FakeHttp.Response out)
			throws Exception {
		FakeHttp.Request fake = new FakeHttp.Request();
		fake.headers.put("User-Agent", "Mozilla/5.0 (X11) Firefox/120.0");
		if (acceptEncoding != null)
			fake.headers.put("Accept-Encoding", acceptEncoding);
		Properties sp = site();
		sp.setProperty("browserType", browser);
		sp.setProperty("browserVersion", version);
		PSHttpUtil.writeResponseBin(new PSHttpServletRequest(fake.proxy()), new PSHttpServletResponse(out.proxy()),
				sp, PAGE, "text/html");
	}

	private static ServletInputStream stream(String body) {
		final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes());
		return new ServletInputStream() {
			public int read() {
				return in.read();
			}
		};
	}

	private static byte[] read(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
