package com.drarirex.pt.ppm.monitor.parser.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.drarirex.pt.ppm.monitor.parser.PPMIHandler;
import com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The element inside Body picks the request handler, which gets the request's elements.
 */
public class PPMIHandlerTest {

	private static PPMIRequestHandler parse(String xml) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		PPMIHandler h = new PPMIHandler();
		spf.newSAXParser().parse(new InputSource(new StringReader(xml)), h);
		return h.getRequestHandler();
	}

	@Test
	public void registerListenerRequestReachesItsHandler() throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter os = new PrintWriter(sw);
		SOAPGen.registerNotificationListener(os, "http://127.0.0.1:9/listener", "g1", 10);
		os.flush();
		PPMIRequestHandler h = parse(sw.toString());
		assertTrue(h instanceof registerNotificationListener);
		registerNotificationListener l = (registerNotificationListener) h;
		assertEquals("http://127.0.0.1:9/listener", l.m_tagMap.get("listener"));
		assertEquals("0", l.m_tagMap.get("startSerial"));
		assertEquals("10", l.m_tagMap.get("maxBatch"));
		assertEquals("g1", l.m_tagMap.get("groupName"));

		sw = new StringWriter();
		os = new PrintWriter(sw);
		SOAPGen.syncRequest(os, "12", "3-4");
		os.flush();
		syncRequest s = (syncRequest) parse(sw.toString());
		assertEquals("3-4", s.m_tagMap.get("clientHash"));
	}
}
