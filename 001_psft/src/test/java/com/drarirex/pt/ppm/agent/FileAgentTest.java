package com.drarirex.pt.ppm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An agent with a file: URL registers at once and writes every record to the file; the thread's
 * correlator nests transactions and can be passed on in its string form.
 */
public class FileAgentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final IPSPerfLogger LOG = new IPSPerfLogger() {
		public void log(String msg) { }
		public void log(String msg, Exception e) { }
		public void trace(String msg) { }
		public boolean isTracing() { return false; }
	};

	private IPSPerf init(String url) {
		return IPSPerf.init(url, "SYS1", "DB", "8.5", 1, "WEBSERVER", false, "123",
				"h:80:443", "-1", "/tmp", 60000, LOG, null, null, null, null);
	}

	@After
	public void clear() {
		CorrelatorStack.get().clear();
	}

	@Test
	public void writesRegistrationConfigTransactionAndEvent() throws Exception {
		File f = tmp.newFile("ppm.log");
		IPSPerf perf = init("file:" + f.getPath() + "?FilterMask=5&AgentID=7");
		perf.setCorrelator(null, 0x15, "OPR", "t1");
		IPSPerfTrans tr = perf.newTransaction(1, 113, 4);
		IPSPerfParams p = tr.newParams();
		IPSPerfContexts c = tr.newContexts();
		c.set(0, 3, "sess1");
		tr.start(p, c, "x").stop(1, p, c, null);
		IPSPerfParams ep = perf.newEvent(1, 601, 4).newParams();
		ep.setString(6, "trace1");
		perf.newEvent(1, 601, 4).send(ep, null);
		// level 6 is above the mask 5: nothing is written
		perf.newTransaction(1, 999, 6).start(null, null, null).stop(1, null, null, null);
		perf.unsetCorrelator();
		perf.getAgent().shutdown();

		String s = new String(Files.readAllBytes(f.toPath()), Charset.forName("UTF-8"));
		assertTrue(s.startsWith("Registration:\t"));
		assertTrue(s.contains("EventID:\t902"));
		assertTrue(s.contains("AgentID:\t7"));
		assertTrue(s.contains("Action:\tstart"));
		assertTrue(s.contains("Action:\tstop"));
		assertTrue(s.contains("Value:\tsess1"));
		assertTrue(s.contains("EventID:\t601"));
		assertTrue(s.contains("trace1"));
		assertFalse(s.contains("TransID:\t999"));
	}

	@Test
	public void correlatorNestsTransactionsAndRoundTrips() throws Exception {
		IPSPerf perf = init("file:" + tmp.newFile("c.log").getPath());
		assertNull(IPSPerf.getCurrentCorrelator());
		perf.setCorrelator(null, 0x15, "OPR", "t1");
		assertEquals("5|1|0|0|0|OPR|t1|", IPSPerf.getCurrentCorrelator());

		IPSPerfTransInst outer = perf.newTransaction(1, 113, 4).start(null, null, null);
		IPSPerfTransInst inner = perf.newTransaction(1, 115, 4).start(null, null, null);
		String[] o = outer.getCorrelator().split("\\|");
		String[] i = inner.getCorrelator().split("\\|");
		assertEquals(o[2], o[4]);
		assertEquals(o[2], i[3]);
		assertEquals(o[2], i[4]);
		assertEquals("OPR", i[5]);
		assertEquals(inner.getCorrelator(), IPSPerf.getCurrentCorrelator());
		assertEquals(Long.parseLong(o[2]), perf.getCurrentTopInstanceID());
		assertEquals(inner.getCorrelator(), new Correlator(inner.getCorrelator(), "").toString());

		inner.stop(1, null, null, null);
		assertEquals(outer.getCorrelator(), IPSPerf.getCurrentCorrelator());
		outer.stop(1, null, null, null);
		perf.unsetCorrelator();
		assertNull(IPSPerf.getCurrentCorrelator());
	}

	@Test
	public void correlatorMaskOverridesTheAgentMask() throws Exception {
		IPSPerf perf = init("file:" + tmp.newFile("m.log").getPath() + "?FilterMask=5");
		// a received correlator carries mask 2: level 4 is then masked
		IPSPerf.setCorrelator("2|1|9|0|9|OPR| |", 0, null, null, LOG, "");
		assertTrue(perf.newTransaction(1, 113, 4).start(null, null, null) instanceof DummyTransInst);
		assertTrue(perf.newTransaction(1, 113, 2).start(null, null, null) instanceof TransInst);
	}

	@Test
	public void noURLGivesDummies() {
		IPSPerf perf = init("");
		assertTrue(perf.newTransaction(1, 113, 4) instanceof DummyTrans);
		assertTrue(perf.newEvent(1, 601, 4) instanceof DummyEvent);
		assertEquals(-1, perf.getSampleInterval());
	}
}
