package psft.pt8.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.FakeHttp;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.jb.JBEntry;

public class StatusBlockTest {

	private static ICRequestInfo request(String pathInfo, String query, String portal) throws Exception {
		FakeHttp.Request fake = new FakeHttp.Request();
		fake.values.put("getPathInfo", pathInfo);
		fake.values.put("getQueryString", query);
		if (portal != null) {
			fake.headers.put("PortalRegistryName", portal);
			fake.headers.put("PortalHostNode", "LOCAL");
		}
		HttpServletRequest http = fake.proxy();
		CPSHttpRequest req = new CPSHttpRequest(new PSHttpServletRequest(http), false, null, "PS_TOKEN");
		return new ICRequestInfo(req, null, "http://web1:8000/psc" + pathInfo, "IE", "6.0", "WINXP", "gzip", null,
				portal != null, "PS", 0);
	}

	@Test
	public void windowsGetTheirOwnStatusBlocks() throws Exception {
		JBEntry jb = new JBEntry();
		JBStatusBlock main = jb.getRequestedStatusBlock(request("/ps/PORTAL/NODE/c/X.GBL", null, "PORTAL"));
		assertEquals(0, main.getElementNum());
		assertEquals("win0", main.getTarget());

		// the same window again, named by its element number
		assertSame(main, jb.getRequestedStatusBlock(request("/ps/PORTAL/NODE/c/X.GBL", "ICElementNum=0&ICStateNum=3", "PORTAL")));

		// window 0 of another portal gets the next element number
		JBStatusBlock other = jb.getRequestedStatusBlock(request("/ps/CUSTOMER/NODE/c/X.GBL", null, "CUSTOMER"));
		assertNotSame(main, other);
		assertEquals(1, other.getElementNum());
		assertEquals(2, jb.getNextElementNum());

		// a new window named in the path
		JBStatusBlock win3 = jb.getRequestedStatusBlock(request("/ps_3/PORTAL/NODE/c/X.GBL", "ICStateNum=4", "PORTAL"));
		assertEquals(3, win3.getElementNum());
		assertEquals(4, win3.getCurrStateBlob("c").getstateNum());
	}

	@Test
	public void longAndShortICTypeNamesShareOneHistory() {
		JBStatusBlock block = new JBStatusBlock(0, "win0", 5, null);
		block.addJBStateBlob(2, "ICPanel");
		assertEquals(2, block.getCurrStateBlob("c").getstateNum());
		assertSame(block.getBlobList("Panel"), block.getBlobList("c"));

		// a script state is kept but does not become current
		block.addJBStateBlob(7, "ICScript");
		assertNotNull(block.getStateBlob(7, "s"));
		assertEquals(1, block.getCurrStateBlob("Script").getstateNum());
		assertNull(block.getStateBlob(7, "c"));
	}

	@Test
	public void resetAfterUserSwitchKeepsOnlyTheCurrentState() {
		JBStatusBlock block = new JBStatusBlock(0, "win0", 5, null);
		block.addJBStateBlob(2, "c");
		// an empty IC type adds a state without making it current
		block.addJBStateBlob(3, "");

		block.resetBlobList();
		assertEquals(2, block.getCurrStateBlob("c").getstateNum());
		assertNull(block.getStateBlob(1, "c"));
		assertNull(block.getStateBlob(3, "c"));
	}

	@Test
	public void globalBlocksAreFoundByNameAndNeverExpire() throws Exception {
		JBStatusBlockList globals = new JBStatusBlockList();
		globals.addJBStatusBlock("PcmObjects", 1, 5, false, null);
		globals.addJBStatusBlock("LangCd", 1, 5, false, null);
		globals.addJBStatusBlock("win0", 1, 5, true, null, "c", 0);
		globals.setStatusBlockTimeout(1);
		assertNotNull(globals.getStatusBlock("LangCd").getStateBlob(1));

		Thread.sleep(1100);
		assertNull(globals.getStatusBlock(0));
		assertNotNull(globals.getStatusBlock("PcmObjects"));
		assertNotNull(globals.getStatusBlock("LangCd"));
	}
}
