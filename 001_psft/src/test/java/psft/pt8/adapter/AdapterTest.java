package psft.pt8.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.junit.Test;

import psft.pt8.util.RPSSettings;

public class AdapterTest {

	@Test
	public void requestThroughReverseProxyGetsTheProxyNameAndSslPort() throws Exception {
		FakeHttp.Request fake = new FakeHttp.Request();
		fake.values.put("getRemoteHost", "Proxy1");
		fake.values.put("getScheme", "https");
		fake.values.put("getPathInfo", "/ps/PORTAL/NODE/c/X.GBL");
		PSHttpServletRequest req = new PSHttpServletRequest(fake.proxy());
		req.init(new Properties(), new RPSSettings("other://o.example.com:81:444\nproxy1://www.example.com:8080:8443"));

		CPSHttpRequest adapter = new CPSHttpRequest(req, false, null, "PS_TOKEN");
		assertTrue(req.getIsThroughRPS());
		assertEquals("www.example.com", adapter.getServerName());
		assertEquals("https://www.example.com:8443/psc/ps/PORTAL/NODE/c/X.GBL", adapter.getFullURI());
	}

	@Test
	public void authCookieIsLeftOutOnlyWhenAsked() throws Exception {
		FakeHttp.Request fake = new FakeHttp.Request();
		fake.cookies = new Cookie[] { new Cookie("PS_TOKEN", "tok"), new Cookie("JSESSIONID", "s1") };
		PSHttpServletRequest req = new PSHttpServletRequest(fake.proxy());

		assertEquals("PS_TOKEN=tok;JSESSIONID=s1;", names(new CPSHttpRequest(req, false, null, "PS_TOKEN").getCookies()));
		assertEquals("JSESSIONID=s1;", names(new CPSHttpRequest(req, true, null, "PS_TOKEN").getCookies()));
	}

	private static String names(Enumeration cookies) {
		StringBuffer b = new StringBuffer();
		while (cookies.hasMoreElements()) {
			IPSReadCookieAdapter c = (IPSReadCookieAdapter) cookies.nextElement();
			b.append(c.getName()).append('=').append(c.getValue()).append(';');
		}
		return b.toString();
	}

	@Test
	public void responseAdapterReadsBackItsHeadersAndHoldsCookiesUntilCommit() throws Exception {
		FakeHttp.Response fake = new FakeHttp.Response();
		PSHttpServletResponse resp = new PSHttpServletResponse(fake.proxy());
		CPSHttpResponse adapter = new CPSHttpResponse(resp);

		adapter.setHeader("PSCache-Control", "public,max-age=60");
		IPSWriteCookieAdapter c = adapter.createCookie("PS_LOGINLIST");
		c.setValue("http://web1/ps");
		c.setDomain(".example.com");
		c.setSecure(true);
		adapter.addCookie(c);

		assertEquals("public,max-age=60", adapter.getHeader("pscache-control"));
		assertEquals("public,max-age=60", fake.headers.get("PSCache-Control"));
		assertTrue(fake.cookies.isEmpty());
		resp.getOutputStream();
		Cookie sent = fake.cookies.get(0);
		assertEquals(".example.com", sent.getDomain());
		assertTrue(sent.getSecure());
		adapter.addCookie(adapter.createCookie("PS_LASTSITE"));
		resp.flushBuffer();
		assertEquals("a cookie held after the body started goes out with the flush", "PS_LASTSITE",
				fake.cookies.lastElement().getName());
	}

	@Test
	public void perfMonWrapperSendsTheEncodedBody() throws Exception {
		FakeHttp.Response fake = new FakeHttp.Response();
		PIAPerfMonResponseWrapper wrapper = new PIAPerfMonResponseWrapper(fake.proxy());
		PrintWriter w = wrapper.getWriter();
		w.print("h\u00e9llo");
		wrapper.flushBuffer();
		wrapper.getOutputStream().write(new byte[] { 1, 2 }, 0, 2);

		assertEquals(8, fake.body.size());
	}
}
