package psft.pt8.signon;

import static org.junit.Assert.*;

import appserver.AppServer;

import org.junit.Test;

import psft.pt8.net.AppServerFixture;
import psft.pt8.net.NetSession;

public class ChangePasswordServiceTest
{
	@Test
	public void passwordChangeAndRefusalOfAnInvalidOne() throws Exception
	{
		AppServer server = AppServerFixture.start();
		try {
			NetSession ns = AppServerFixture.signOn(server, "VP1", "VP1");
			ChangePasswordService bad = new ChangePasswordService(ns, null, "abc");
			bad.requestService();
			assertEquals(23, bad.getReturnCode());
			assertFalse(bad.isValid());

			ChangePasswordService good = new ChangePasswordService(ns, null, "new2pw");
			good.requestService();
			assertTrue(good.isValid());
			ns.endSession(true);

			// the new password (sent upper-cased) signs on
			AppServerFixture.signOn(server, "VP1", "NEW2PW").endSession(true);
		} finally {
			server.stop();
		}
	}
}
