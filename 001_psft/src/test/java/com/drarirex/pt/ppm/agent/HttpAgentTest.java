package com.drarirex.pt.ppm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.common.EventData;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.RegistrationResponse;
import com.drarirex.pt.ppm.common.SerialBuffer;
import com.drarirex.pt.ppm.common.SystemInfo;
import com.drarirex.pt.ppm.common.TransData;
import com.drarirex.pt.ppm.monitor.AgentManager;
import com.drarirex.pt.ppm.monitor.jb.PPMDBInterface;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An agent with an http URL registers with a monitor on 127.0.0.1 and posts its records to
 * the URL of its id every send interval. The monitor end is the AgentManager, as the monitor
 * servlet uses it.
 */
public class HttpAgentTest {

	private HttpServer server;
	private AgentManager manager;
	private final List received = Collections.synchronizedList(new ArrayList());
	private final List paths = Collections.synchronizedList(new ArrayList());

	@Before
	public void startMonitor() throws Exception {
		SystemInfo sys = new SystemInfo();
		sys.m_sGUID = "MONSYS";
		manager = new AgentManager(new PPMDBInterface(), sys);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/monitor", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					Object in = new ObjectInputStream(ex.getRequestBody()).readObject();
					Object out;
					if (in instanceof RegistrationInfo) {
						RegistrationResponse r = manager.getRegistrationData((RegistrationInfo) in);
						r.m_config.m_nBufferSendInterval = 100;
						out = r;
					} else {
						SerialBuffer b = (SerialBuffer) in;
						paths.add(ex.getRequestURI().getPath());
						received.addAll(b.m_data);
						out = manager.getConfigState(b.m_bufHead.m_nID, b.m_bufHead.m_SystemID);
					}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream os = new ObjectOutputStream(bos);
					os.writeObject(out);
					os.flush();
					ex.sendResponseHeaders(200, bos.size());
					ex.getResponseBody().write(bos.toByteArray());
				} catch (Exception x) {
					ex.sendResponseHeaders(500, -1);
				}
				ex.close();
			}
		});
		server.start();
	}

	@After
	public void stopMonitor() {
		server.stop(0);
		CorrelatorStack.get().clear();
	}

	@Test
	public void registersAndSendsTransactionsAndEvents() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/monitor/ps";
		IPSPerf perf = IPSPerf.init(url, "SYS1", "DB", "8.5", 1, "WEBSERVER", false, "123",
				"h:80:443", "-1", "/tmp", 60000, FileAgentTest.LOG, null, null, null, null);
		long end = System.currentTimeMillis() + 10000;
		while (perf.getSampleInterval() == -1 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("MONSYS", perf.getAgent().getMonitorSystemID());

		perf.newTransaction(1, 113, 4).start(null, null, null).stop(1, null, null, null);
		TransData t = null;
		while (t == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			synchronized (received) {
				for (Iterator i = received.iterator(); i.hasNext();) {
					Object o = i.next();
					if (o instanceof TransData && ((TransData) o).m_action >= 2)
						t = (TransData) o;
				}
			}
		}
		perf.getAgent().shutdown();

		assertTrue(t != null);
		assertEquals(113, t.m_nTransID);
		assertEquals(1, t.m_nStatus);
		List events = new ArrayList();
		synchronized (received) {
			for (Iterator i = received.iterator(); i.hasNext();) {
				Object o = i.next();
				if (o instanceof EventData)
					events.add(new Integer(((EventData) o).m_nEventID));
			}
		}
		assertTrue(events.contains(new Integer(901)));
		assertTrue(events.contains(new Integer(902)));
		assertTrue(events.contains(new Integer(903)));
		assertEquals("/monitor/ps/" + t.m_header.m_nID, paths.get(0));
	}
}
