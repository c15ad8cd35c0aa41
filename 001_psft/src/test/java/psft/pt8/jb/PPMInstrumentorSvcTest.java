package psft.pt8.jb;

import static org.junit.Assert.*;

import appserver.AppServer;

import com.drarirex.pt.ppm.common.SystemInfo;

import org.junit.Test;

import psft.pt8.net.AppServerFixture;
import psft.pt8.util.PSProperties;

public class PPMInstrumentorSvcTest
{
	@Test
	public void monitorUrlAndSystemInfoWithCacheClearedWhenTheUrlChanges() throws Exception
	{
		AppServer server = AppServerFixture.start();
		try {
			PPMInstrumentorDBInterface db = new PPMInstrumentorDBInterface(
				AppServerFixture.address(server), "PS", "PS", new PSProperties());
			assertEquals("http://127.0.0.1:8080/monitor/ps", db.getMonitorURL());

			SystemInfo info = db.getSystemInfo();
			assertEquals("6f1c2b9e-3d4a-4e5f-9a8b-7c6d5e4f3a21", info.m_sGUID);
			assertEquals("DEMODB", info.m_sDBName);
			assertEquals("8.48", info.m_sToolsRel);

			server.data().setMonitorUrl("http://127.0.0.1:8081/monitor/ps");
			assertEquals("http://127.0.0.1:8080/monitor/ps", db.getMonitorURL());	// cached
			db.getSystemInfo();	// the reply's clear list drops the cached URL
			assertEquals("http://127.0.0.1:8081/monitor/ps", db.getMonitorURL());
		} finally {
			server.stop();
		}
	}
}
