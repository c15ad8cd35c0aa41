package psft.pt8.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.FakeHttp;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.io.PSByteArrayInputStream;
import psft.pt8.net.ReadStream;
import psft.pt8.net.RecvBuf;

public class PCGlobalRequestServiceTest {

	/** A service whose reply is its own request. */
	static class EchoService extends PCGlobalRequestService {
		EchoService(ICRequestInfo req, JBStatusBlockList globals) throws IOException {
			super(null, req, globals, "ICPanel", null, null);
		}

		void echo() throws IOException {
			serializePCGlobals();
			serializeRequestObject();
			SendBuf.commit();
			RecvBuf = new RecvBuf(SendBuf.getBuf());
		}

		void echoSwitchedUser() throws IOException {
			reset(null);
			createWriteStream("ICSwitchUser", 16).commitToParent();
			echo();
		}

		protected void deserializeReply() throws IOException {
			deserializePCGlobals();
		}
	}

	private static String text(JBStateBlob blob) {
		PSByteArrayInputStream in = blob.getData();
		byte[] b = new byte[in.copyToSize()];
		in.copyTo(b, 0);
		return new String(b);
	}

	@Test
	public void globalStateAndRequestGoToTheServerAndStateComesBack() throws Exception {
		JBStatusBlockList globals = new JBStatusBlockList();
		globals.addJBStatusBlock("PcmObjects", 1, 5, false, null);
		globals.addJBStatusBlock("PcmGlobals", 1, 5, false, null);
		JBStateBlob pcGlobals = globals.getStatusBlock("PcmGlobals").getCurrStateBlob(null);
		pcGlobals.setData(new PSByteArrayInputStream("globals-v1".getBytes()));

		FakeHttp.Request fake = new FakeHttp.Request();
		fake.values.put("getPathInfo", "/ps/PORTAL/NODE/c/X.GBL");
		fake.values.put("getQueryString", "Page=A&Page=B");
		fake.headers.put("User-Agent", "Mozilla/5.0");
		CPSHttpRequest req = new CPSHttpRequest(new PSHttpServletRequest(fake.proxy()), false, null, "PS_TOKEN");
		EchoService svc = new EchoService(new ICRequestInfo(req), globals);
		svc.echo();

		pcGlobals.setData(new PSByteArrayInputStream("changed".getBytes()));
		svc.deserializeReply();
		assertEquals("globals-v1", text(pcGlobals));
		assertEquals(0, globals.getStatusBlock("PcmObjects").getCurrStateBlob(null).getLength());

		ReadStream r = svc.getFirstStream("RequestObject");
		assertEquals("GET", r.getString());
		assertEquals("http://web1:8000/psc/ps/PORTAL/NODE/c/X.GBL", r.getString());
		assertEquals("Page=A&Page=B", r.getString());
		r.getString(); // path info
		r.getString(); // remote address
		r.getString(); // server name
		assertEquals(8000, r.getInt());
		assertEquals(1, r.getInt());
		assertEquals("Page", r.getString());
		assertEquals(2, r.getInt());
		assertEquals("A", r.getString());
		assertEquals("B", r.getString());
		assertEquals(1, r.getInt());
		assertEquals("User-Agent", r.getString());
		assertEquals("Mozilla/5.0", r.getString());
		assertEquals(0, r.getInt());

		assertFalse(svc.bUserSwitched);
		svc.echoSwitchedUser();
		svc.deserializeReply();
		assertTrue(svc.bUserSwitched);
	}
}
