package psft.pt8.net;

import static org.junit.Assert.*;

import appserver.AppServer;
import bea.jolt.ApplicationException;
import bea.jolt.ServiceException;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import psft.pt8.util.PSAuthToken;

public class NetSessionTest
{
	static AppServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = AppServerFixture.start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}

	@Test
	public void signOnGetsCertificateAndUserContext() throws Exception
	{
		NetSession ns = AppServerFixture.signOn(server, "VP1", "VP1");
		assertTrue(new String(ns.getCert(), "UTF-8").startsWith("CERT|VP1|"));
		assertEquals("VP1", ns.getOprId());
		assertEquals("FRA", ns.getLanguageCd());
		assertEquals(45, ns.getLoginInfo().getTimeOutMin());
		PSAuthToken token = new PSAuthToken();
		token.init(ns.getAuthToken());
		assertEquals("VP1", token.getPstokenOprId());
		assertEquals("APPDOM", token.getIssuedBy());
		ns.endSession(true);
	}

	@Test
	public void switchUserThenLogOut() throws Exception
	{
		NetSession ns = AppServerFixture.signOn(server, "PS", "PS");
		try {
			ns.onSwitchUser("VP1", "wrong", "", "", "FRA", "id1", null);
			fail("switched with a wrong password");
		} catch (ServiceException e) {
			assertEquals(8, e.getErrno());
			assertEquals("PS", ns.getOprId());
		}
		ns.onSwitchUser("VP1", "VP1", "", "", "FRA", "id1", null);
		assertEquals("VP1", ns.getOprId());
		assertTrue(new String(ns.getCert(), "UTF-8").startsWith("CERT|VP1|"));
		assertTrue(server.data().isSignedOn("VP1"));
		assertFalse(server.data().isSignedOn("PS"));

		ServiceMessageHandler handler = (type, frame, svc) -> false;
		ServiceMessageHandler before = NetSession.setCertHandler(handler);
		ns.endSession(true);
		assertFalse(server.data().isSignedOn("VP1"));
		assertNull(ns.getLoginInfo());
		assertSame("the handler of all sessions stays", handler, NetSession.setCertHandler(before));
	}

	@Test
	public void timeOutMinutesOfTheUser() throws Exception
	{
		NetSession ns = AppServerFixture.signOn(server, "PS", "PS");
		GetTimeOutMinService svc = new GetTimeOutMinService(ns);
		svc.requestService();
		assertEquals(20, svc.getTimeOutMin());
		ns.endSession(true);
	}

	@Test
	public void serviceOfASessionTheServerEndedIsRefusedAndEndsIt() throws Exception
	{
		NetSession ns = AppServerFixture.signOn(server, "PS", "PS");
		server.data().tokens.remove(ns.getAuthToken());
		NetUtils.authorizedTimeOutMsg = null;
		try {
			new GetTimeOutMinService(ns).requestService();
			fail("service answered for an ended session");
		} catch (ApplicationException e) {
			assertEquals(1, e.getApplicationCode());
			assertTrue(NetUtils.authorizedTimeOutMsg.contains("expired"));
			assertNull(ns.getLoginInfo());
		} finally {
			NetUtils.authorizedTimeOutMsg = null;
		}
	}

	@Test
	public void failsOverFromARefusingAddressToTheLiveOne() throws Exception
	{
		int dead;
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		String list = "127.0.0.1:" + dead + "[127.0.0.1:" + server.getPort() + "]";
		NetSession ns = new NetSession(new LoginInfo(list, "PS", "PS", null, false), null);
		assertNotNull(ns.getCert());
		assertEquals("127.0.0.1_" + server.getPort(), ns.getCurrentAppServer());
		ns.endSession(true);
		try {
			new NetSession(new LoginInfo("127.0.0.1:" + dead + "#2", "PS", "PS", null, false), null);
			fail("no server answers");
		} catch (ServiceException expected) {
		}
	}

	@Test
	public void serverListIsNormalised()
	{
		assertEquals("a:1,b:7000", NetSession.getServerURL("//a:1,b", "7000"));
		assertEquals("localhost:8000", NetSession.verifyServerURL(":8000"));
	}
}
