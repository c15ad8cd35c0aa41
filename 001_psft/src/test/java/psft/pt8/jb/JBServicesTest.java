package psft.pt8.jb;

import static org.junit.Assert.*;

import appserver.AppServer;
import appserver.BufReader;
import appserver.BufWriter;
import appserver.CallError;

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
 * The jb services against the stand-in server, each answered here from its request fields in the
 * layouts the service classes document.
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

			ErrorItem[] bad = connect(new JBEntry(), server, "VP1", "wrong").getErrorItems();
			assertEquals("LOGON_FAILED", bad[bad.length - 1].getText());
			ErrorItem[] locked = connect(new JBEntry(), server, "LOCKED1", "LOCKED1").getErrorItems();
			assertTrue(locked[locked.length - 1].getText().contains("is locked"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void reportAndRoleChecksThroughJBEntry() throws Exception
	{
		AppServer server = AppServerFixture.start();
		try {
			server.register("CheckRptAuth", call -> {
				BufReader.Item s = call.stream("CheckRptAuth");
				String user = s.getString(), inst = s.getString();
				if (inst.equals("0"))
					throw CallError.service(10, "no such report");
				BufWriter b = new BufWriter();
				b.stream("CheckRptAuthRep").putString("/rpt/" + inst + "/" + user).putString("PDF").end();
				call.reply(b);
			});
			server.register("CheckAttAuth", call -> {
				BufReader.Item s = call.stream("CheckAttAuth");
				String user = s.getString(), inst = s.getString();
				BufWriter b = new BufWriter();
				b.stream("CheckAttAuthRep").putString(user.equals("PS") ? "/att/" + inst : "").putString("").end();
				call.reply(b);
			});
			server.register("CheckUserRole", call -> {
				BufReader.Item s = call.stream("CheckUserRole");
				String user = s.getString(), role = s.getString();
				BufWriter b = new BufWriter();
				b.stream("CheckUserRoleRep").putString(call.server.data().users.get(user).roles.contains(role) ? "Y" : "N").end();
				call.reply(b);
			});
			server.register("GetBOEReportInfo", call -> {
				BufReader.Item s = call.stream("GetBOEReportInfo");
				String user = s.getString(), inst = s.getString();
				BufWriter b = new BufWriter();
				b.stream("GetBOEReportInfoRep").putString("tok-" + user).putString("cms1").putString("B" + inst).end();
				call.reply(b);
			});

			JBEntry jb = new JBEntry();
			jb.setSession(AppServerFixture.signOn(server, "PS", "PS"));

			assertEquals("/rpt/42/PS", jb.CanViewRpt("PS", "42"));
			assertEquals("PDF", jb.getOutFileFormat());
			assertEquals("/att/42", jb.canAccessAtt("PS", "42"));
			assertEquals("", jb.canAccessAtt("VP1", "42"));
			assertEquals("Y", jb.IsUserRole("PS", "Administrator"));
			assertEquals("N", jb.IsUserRole("PS", "Employee"));
			assertEquals("tok-PS", jb.GetBOEReport("PS", "7"));
			assertEquals("cms1", jb.getBOECMS());
			assertEquals("B7", jb.getBOERptInst());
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
			server.register("GetContentObj", call -> {
				BufReader.Item s = call.stream("GetContentObj");
				int n = s.getInt();
				BufWriter b = new BufWriter();
				BufWriter.Item r = b.stream("GetContentObjRep").putInt(n);
				for (int i = 0; i < n; i++) {
					String name = s.getString();
					s.getString(); s.getString();
					int version = s.getInt();
					s.getString(); s.getShort(); s.getShort(); s.getString();
					r.putInt(version).putBin(new byte[0]).putString("/* " + name + " */");
				}
				r.end();
				call.reply(b);
			});
			server.register("GetAppImages", call -> {
				BufReader.Item s = call.stream("GetAppImages");
				int n = s.getInt();
				BufWriter b = new BufWriter();
				BufWriter.Item r = b.stream("GetAppImagesRep").putInt(n);
				for (int i = 0; i < n; i++) {
					String name = s.getString();
					s.getString(); s.getString();
					int version = s.getInt();
					s.getString(); s.getShort(); s.getShort(); s.getString();
					r.putInt(version).putBin(name.getBytes("UTF-8"));
				}
				r.end();
				call.reply(b);
			});
			NetSession ns = AppServerFixture.signOn(server, "PS", "PS");

			ContentList list = new ContentList(3);
			list.addEntry(new ContentEntry("PT_SAVE", "ENG", "", 5, "js", 50, img, css, js, chart, 0, "", new byte[0], null, false));
			list.addEntry(new ContentEntry("PT_STYLE", "ENG", "", 6, "css", 2, img, css, js, chart, 0, "", new byte[0], null, false));
			list.addEntry(new ContentEntry("LOGO", "ENG", "", 3, "GIF", 0, img, css, js, chart, 1, "", new byte[0], null, false));
			new GetContentObjService(ns, img, css, js, list, false, null, null).requestService();
			new GetAppImagesService(ns, img, list, 1, false).requestService();

			assertTrue(new String(Files.readAllBytes(new File(js, "PT_SAVE_5.js").toPath()), "UTF-8").contains("/* PT_SAVE */"));
			assertTrue(new String(Files.readAllBytes(new File(css, "PT_STYLE_6.css").toPath()), "UTF-8").contains("/* PT_STYLE */"));
			assertEquals("LOGO", new String(Files.readAllBytes(new File(img, "LOGO_3.GIF").toPath()), "UTF-8"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void viewSendsActionTwoAndStoresTheFile() throws Exception
	{
		AppServer server = AppServerFixture.start();
		File work = Files.createTempDirectory("view").toFile();
		try {
			server.register("FileAttach", call -> {
				BufReader.Item s = call.stream("FileAttach");
				int action = s.getInt();
				String data = s.getString() + "/" + s.getString();
				BufWriter b = new BufWriter();
				b.stream("FileDetachRep").putInt(action).putInt(data.length()).putInt(0).putBin(data.getBytes("UTF-8")).end();
				call.reply(b);
			});
			JBEntry jb = new JBEntry();
			jb.setSession(AppServerFixture.signOn(server, "PS", "PS"));
			assertTrue(jb.fileView(null, "ATT1", "a.txt", work.getPath()).getSucceeded());
			File f = new File(work.getPath() + jb.getAttachDir(), jb.getAttachFile());
			assertEquals("ATT1/a.txt", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		} finally {
			server.stop();
		}
	}
}
