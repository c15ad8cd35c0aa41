package psft.pt8.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.http.Cookie;

import org.junit.Test;

public class PerfSupportTest {

	@Test
	public void namedTraceSurvivesTheCookieRoundTrip() {
		PIAPerfCookie out = new PIAPerfCookie("PSPerfNamedTraceSYS1", ".example.com");
		out.setTraceName("pay run; 1.5");
		out.setFilterLevel(3);
		Cookie c = out.toCookie();
		assertEquals(-1, c.getMaxAge());
		assertEquals(-1, c.getValue().indexOf(';'));

		PIAPerfCookie in = new PIAPerfCookie("PSPerfNamedTraceSYS1", null);
		in.fromCookie(c);
		assertEquals("pay run; 1.5", in.getTraceName());
		assertEquals(3, in.getFilterLevel());
	}

	@Test
	public void cookieWithoutTraceEndsTheTrace() {
		Cookie stop = new PIAPerfCookie("PSPerfNamedTrace", null).toCookie();
		assertEquals("", stop.getValue());
		assertEquals(0, stop.getMaxAge());

		PIAPerfCookie in = new PIAPerfCookie("PSPerfNamedTrace", null);
		in.fromCookie(stop);
		assertEquals("", in.getTraceName());
		in.fromCookie(new Cookie("PSPerfNamedTrace", "garbage"));
		assertEquals("", in.getTraceName());
	}

	@Test
	public void reverseProxyRulesAreLookedUpByProxyHost() {
		RPSSettings s = new RPSSettings("proxy1://www.example.com:80:443;10.0.0.5://intra:8000:8443\n://:0:0");
		RPSSettings.RPSInfo info = s.getRPSInfo("10.0.0.5");
		assertEquals("intra", info.getServerName());
		assertEquals("8000", info.getServerHttpPort());
		assertEquals("8443", info.getServerHttpsPort());
		assertEquals("www.example.com", s.getRPSInfo("proxy1").getServerName());
		assertNull(s.getRPSInfo("web1"));
		assertNull(s.getRPSInfo(""));
	}

	@Test
	public void byteCountsStartAgainAfterEachSample() {
		GlobalDataCollector g = new GlobalDataCollector();
		g.updateJoltByteCount(1000);
		g.updateJoltByteCount(500);
		assertEquals(1500, g.resetJoltByteCount());
		assertEquals(0, g.resetJoltByteCount());
		g.sessionDestroyed();
		g.sessionCreated();
		assertEquals(1, g.getSessionCount());
		assertEquals(1, g.threadBusy());
		assertEquals(0, g.threadFree());
		assertEquals(0, g.threadFree());
	}

	@Test
	public void netstatCountsAnOpenConnection() throws Exception {
		Netstat before = new Netstat();
		assertTrue(before.getLastError(), before.refresh(null));
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
				Socket client = new Socket("127.0.0.1", server.getLocalPort());
				Socket accepted = server.accept()) {
			Netstat n = new Netstat();
			assertTrue(n.getLastError(), n.refresh(null));
			// both ends of the connection are on this host
			assertTrue(n.getNumEstablished() >= 2);
		}
	}
}
