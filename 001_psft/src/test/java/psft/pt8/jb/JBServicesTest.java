package psft.pt8.jb;

import static org.junit.Assert.*;

import appserver.AppServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import psft.pt8.adapter.IPSRequestAdapter;
import psft.pt8.net.AppServerFixture;
import psft.pt8.net.NetSession;
import psft.pt8.util.ICRequestInfo;

/**
 * The jb services against the stand-in server.
 */
public class JBServicesTest
{
	/** a request with no parameters, headers or cookies */
	private static ICRequestInfo emptyRequest()
	{
		Object req = Proxy.newProxyInstance(IPSRequestAdapter.class.getClassLoader(), new Class[] {IPSRequestAdapter.class},
			(proxy, m, args) -> m.getReturnType() == java.util.Enumeration.class ? Collections.emptyEnumeration()
				: m.getReturnType() == int.class ? Integer.valueOf(0) : null);
		return new ICRequestInfo((IPSRequestAdapter) req);
	}

	private static JBResult connect(JBEntry jb, AppServer server, String id, String pwd)
	{
		return jb.connect(AppServerFixture.address(server), id, pwd, "fr", "client", "web", 0, 0, 0, 0,
			emptyRequest(), false, null, null);
	}

	@Test
	public void signOnResultsThroughJBEntry() throws Exception
	{
		AppServer server = AppServerFixture.start();
		try {
			JBEntry jb = new JBEntry();
			JBResult ok = connect(jb, server, "VP1", "VP1");
			assertTrue(ok.getSucceeded());
			assertEquals("FRA", jb.getLanguageCd());
			assertTrue(jb.disconnect(true).getSucceeded());
		} finally {
			server.stop();
		}
	}

	@Test
	public void reportAndRoleChecksThroughJBEntry() throws Exception
	{
		AppServer server = AppServerFixture.start();
		try {
			JBEntry jb = new JBEntry();
			jb.setSession(AppServerFixture.signOn(server, "PS", "PS"));

			assertEquals("/psreports/APPDOM/42", jb.CanViewRpt("PS", "42"));
			assertEquals("PDF", jb.getOutFileFormat());
			assertEquals("/psreports/APPDOM/42", jb.canAccessAtt("PS", "42"));
			assertEquals("", jb.canAccessAtt("VP1", "42"));
			assertEquals("Y", jb.IsUserRole("PS", "Administrator"));
			assertEquals("N", jb.IsUserRole("PS", "Employee"));
			assertEquals("PS@APPDOM:42", jb.GetBOEReport("PS", "42"));
			assertEquals("127.0.0.1:6400", jb.getBOECMS());
			assertEquals("B42", jb.getBOERptInst());
			assertNull(jb.CanViewRpt("PS", "0"));	// any server error gives null
		} finally {
			server.stop();
		}
	}

	@Test
	public void contentAndImagesWithoutBytesAreFetchedIntoTheirDirectories() throws Exception
	{
		AppServer server = AppServerFixture.start();
		File work = Files.createTempDirectory("content").toFile();
		String img = new File(work, "img").getPath(), css = new File(work, "css").getPath();
		String js = new File(work, "js").getPath(), chart = new File(work, "chart").getPath();
		try {
			NetSession ns = AppServerFixture.signOn(server, "PS", "PS");

			ContentList list = new ContentList(2);
			list.addEntry(new ContentEntry("PT_SAVE", "ENG", "", 5, "js", 50, img, css, js, chart, 0, "", new byte[0], null, false));
			list.addEntry(new ContentEntry("LOGO", "ENG", "", 3, "GIF", 0, img, css, js, chart, 1, "", new byte[0], null, false));
			new GetContentObjService(ns, img, css, js, list, false, null, null).requestService();
			new GetAppImagesService(ns, img, list, 1, false).requestService();

			assertTrue(new String(Files.readAllBytes(new File(js, "PT_SAVE_5.js").toPath()), "UTF-8").contains("/* PT_SAVE version 5 (js) */"));
			assertArrayEquals(server.data().resource("logo.gif").readAllBytes(), Files.readAllBytes(new File(img, "LOGO_3.GIF").toPath()));

			// a reply of another version than the one asked is not written; an entry of any version (-1)
			// takes the reply's
			new ContentEntry("PT_OTHER", "ENG", "", 5, "js", 50, img, css, js, chart, 0, "", new byte[0], null, false).writeEntry(js, false, 6, null, "v6");
			assertFalse(new File(js, "PT_OTHER_5.js").exists());
			new ContentEntry("PT_ANY", "ENG", "", -1, "js", 50, img, css, js, chart, 0, "", new byte[0], null, false).writeEntry(js, false, 7, null, "v7");
			assertTrue(new File(js, "PT_ANY_7.js").exists());
		} finally {
			server.stop();
		}
	}
}
