package psft.pt8.util;

import static org.junit.Assert.assertEquals;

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
}
