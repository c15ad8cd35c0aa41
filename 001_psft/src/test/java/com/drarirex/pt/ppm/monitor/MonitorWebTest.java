package com.drarirex.pt.ppm.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarirex.pt.ppm.agent.CorrelatorStack;
import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.common.BufferHeaderData;
import com.drarirex.pt.ppm.common.ConfigState;
import com.drarirex.pt.ppm.common.EventData;
import com.drarirex.pt.ppm.common.PPMIClientInfo;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.RegistrationResponse;
import com.drarirex.pt.ppm.common.SerialBuffer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import psft.pt8.Browser;
import psft.pt8.WebApp;

/**
 * The monitor and ppmi servlets of the web application, as the README starts it: a listener
 * registers through /ppmi/ps, an agent through /monitor/ps, and the agent's records reach the
 * listener as notificationSet posts.
 */
public class MonitorWebTest
{
	static final IPSPerfLogger LOG = new IPSPerfLogger() {
		public void log(String msg) { }
		public void log(String msg, Exception e) { }
		public void trace(String msg) { }
		public boolean isTracing() { return false; }
	};

	/** A PPMI listener on 127.0.0.1: keeps each body posted to it and answers with code. */
	static class Listener implements HttpHandler
	{
		final HttpServer server;
		final List bodies = Collections.synchronizedList(new ArrayList());
		volatile int code;
		final String url;

		Listener(int code) throws IOException
		{
			this.code = code;
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this);
			server.start();
			url = "http://127.0.0.1:" + server.getAddress().getPort() + "/listener";
		}

		public void handle(HttpExchange ex) throws IOException
		{
			bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(code, -1);
			ex.close();
		}

		/** Waits up to 10 s for a body containing all of parts. */
		String await(String... parts) throws InterruptedException
		{
			return await(10000, parts);
		}

		String await(long ms, String... parts) throws InterruptedException
		{
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end)
			{
				synchronized (bodies)
				{
					String all = String.join("\n", bodies);
					boolean found = true;
					for (String p : parts)
						found &= all.contains(p);
					if (found)
						return all;
				}
				Thread.sleep(50);
			}
			return String.join("\n", bodies);
		}
	}

	private final List listeners = new ArrayList();

	private Listener listener(int code) throws IOException
	{
		Listener l = new Listener(code);
		listeners.add(l);
		return l;
	}

	@After
	public void stop()
	{
		for (Object l : listeners)
			((Listener) l).server.stop(0);
		CorrelatorStack.get().clear();
	}

	static String guid() throws Exception
	{
		return WebApp.get().appServer.data().props.getProperty("system.guid");
	}

	/** POSTs a PPMI document to /ppmi/ps; peer names the sending monitor (PSMEMID), or null. */
	static HttpURLConnection ppmi(String xml, String session, String peer) throws Exception
	{
		HttpURLConnection c = WebApp.get().open("/ppmi/ps", session == null ? null : "pscolid=" + session);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (peer != null)
		{
			c.setRequestProperty("PSMEMID", peer);
			c.setRequestProperty("PSSYSID", guid());
		}
		c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	static String registerXml(String url, String group, int batch, String serial)
	{
		StringWriter sw = new StringWriter();
		PrintWriter os = new PrintWriter(sw);
		SOAPGen.registerNotificationListener(os, url, group, batch);
		os.flush();
		return sw.toString().replace("<startSerial>0<", "<startSerial>" + serial + "<");
	}

	/** Registers a listener the way a peer monitor forwards one (the only way a session gets known). */
	static String register(String url, String group, int batch, String session) throws Exception
	{
		return WebApp.body(ppmi(registerXml(url, group, batch, "0"), session, "0"));
	}

	static Object postObject(String path, Object o) throws Exception
	{
		HttpURLConnection c = WebApp.get().open(path, null);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		ObjectOutputStream os = new ObjectOutputStream(c.getOutputStream());
		os.writeObject(o);
		os.flush();
		if (c.getResponseCode() != 200)
			return new Integer(c.getResponseCode());
		return new ObjectInputStream(c.getInputStream()).readObject();
	}

	@Test
	public void agentRecordsReachTheListenerRegisteredThroughPpmi() throws Exception
	{
		Listener l = listener(200);
		assertTrue(register(l.url, "g1", 10, "4711").contains("<omiSuccess/>"));

		IPSPerf perf = IPSPerf.init(WebApp.get().url("/monitor/ps"), "SYSA", "DB", "8.48", 1, "WEBSERVER",
				false, "123", "h:80:443", "-1", "/tmp", 60000, LOG, null, null, null, null);
		long end = System.currentTimeMillis() + 10000;
		while (perf.getSampleInterval() == -1 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(guid(), perf.getAgent().getMonitorSystemID());
		perf.newTransaction(1, 113, 4).start(null, null, null).stop(1, null, null, null);
		IPSPerfParams p = perf.newEvent(1, 601, 4).newParams();
		p.setString(6, "trace1");
		perf.newEvent(1, 601, 4).send(p, null);
		// the last flush posts the buffer at once
		perf.getAgent().shutdown();

		String got = l.await("transID=\"113\"", "eventID=\"601\"", "trace1");
		assertTrue(got, got.contains("<notificationSet>"));
		assertTrue(got, got.contains("transID=\"113\""));
		assertTrue(got, got.contains("eventID=\"601\""));
		assertTrue(got, got.contains("eventID=\"901\""));

		String clients = WebApp.body(WebApp.get().open("/monitor/ps/?cmd=ppmiclients", null));
		assertTrue(clients, clients.contains(l.url));
		String agents = WebApp.body(WebApp.get().open("/monitor/ps/?cmd=agents", null));
		assertTrue(agents, agents.contains("System: SYSA"));
	}

	@Test
	public void pageRequestsOfASignedOnUserAndTheDomainMonitorReachTheListener() throws Exception
	{
		Listener l = listener(200);
		register(l.url, "g5", 10, "4715");
		File site = WebApp.get().addSite("traced", "");	// a site whose agent psp creates now
		try
		{
			String page = "/psp/traced/PORTAL/NODE/c/MENU.COMP.GBL";
			Browser b = new Browser();
			b.post(page + "?cmd=login", "userid=VP1&pwd=VP1");
			b.get(page);
			// the web server agent's transactions; the domain monitor, refused before any listener
			// was registered, tries again within a minute
			String got = l.await(75000, "<operID>VP1</operID>", "<![CDATA[traced]]>");
			assertTrue(got, got.contains("<operID>VP1</operID>"));
			assertTrue(got, got.contains("<![CDATA[traced]]>"));	// its hits of the site
		}
		finally
		{
			WebApp.get().removeSite(site);
		}
	}

	@Test
	public void monitorRegistersAgentsTakesTheirBuffersAndRefusesOtherClasses() throws Exception
	{
		Listener l = listener(200);
		register(l.url, "g2", 10, "4712");

		RegistrationResponse r = (RegistrationResponse) postObject("/monitor/ps", new RegistrationInfo(
				"http://x/monitor/ps", "SYSB", "DB", "8.48", 1, "WEBSERVER", false, "9", "h:80:443", "-1", "/tmp"));
		assertEquals(guid(), r.m_sMonitorSystemID);
		BufferHeaderData head = new BufferHeaderData("9", "SYSB", "WEBSERVER", r.m_nID);
		EventData e = new EventData(1, 605, System.currentTimeMillis(), 4, new Object[7], "b1", 77);
		e.setHeader(head);
		List data = new ArrayList();
		data.add(e);
		ConfigState s = (ConfigState) postObject("/monitor/ps/" + r.m_nID, new SerialBuffer(head, data));
		assertEquals(r.m_config, s);
		String got = l.await("eventID=\"605\"");
		assertTrue(got, got.contains("<eventInstanceID>77</eventInstanceID>"));

		// a buffer of an agent the monitor does not know, and a class it does not accept
		assertEquals(new Integer(500), postObject("/monitor/ps/5",
				new SerialBuffer(new BufferHeaderData("9", "SYSB", "WEBSERVER", -5), data)));
		assertEquals(new Integer(500), postObject("/monitor/ps", new java.io.File("/tmp")));

		String ping = WebApp.body(WebApp.get().open("/monitor/ps/", null));
		assertTrue(ping, ping.contains("Ping successful. Site <b>ps</b> is valid."));
	}

	@Test
	public void ppmiAnswersWithTheErrorCodesOfItsHandlers() throws Exception
	{
		String url = "http://127.0.0.1:9/listener";
		// a client whose session the monitor does not know
		assertTrue(WebApp.body(ppmi(registerXml(url, "g3", 10, "0"), "4713", null)).contains("<error number=\"101\">"));
		assertTrue(WebApp.body(ppmi(registerXml(url, "g3", 10, "5"), "4713", "0")).contains("<error number=\"200\">"));
		assertTrue(WebApp.body(ppmi(registerXml("nourl", "g3", 10, "0"), "4713", "0")).contains("<error number=\"30\">"));
		String interest = "<Envelope><Body><registerNotificationInterest/></Body></Envelope>";
		assertTrue(WebApp.body(ppmi(interest, "4713", null)).contains("<omiSuccess/>"));
		assertTrue(WebApp.body(ppmi(interest, "9999", null)).contains("<error number=\"101\">"));
	}

	@Test
	public void monitorsListedForEachOtherSyncTheirListeners() throws Exception
	{
		final Listener l = listener(200);
		// the other monitor of the system: its hashes differ, so it hands over its listener
		final List asked = Collections.synchronizedList(new ArrayList());
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException
			{
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				asked.add(ex.getRequestHeaders().getFirst("PSSYSID") + " " + body);
				if (body.contains("<syncRequest"))
				{
					ex.sendResponseHeaders(404, -1);
				}
				else
				{
					List set = new ArrayList();
					set.add(new PPMIClientInfo(l.url, "pg", 5, "5001"));
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream os = new ObjectOutputStream(bos);
					os.writeObject(set);
					os.flush();
					ex.sendResponseHeaders(200, bos.size());
					ex.getResponseBody().write(bos.toByteArray());
				}
				ex.close();
			}
		});
		peer.start();
		Properties data = WebApp.get().appServer.data().props;
		data.setProperty("monitor.ppmiurls", WebApp.get().url("/ppmi/ps") + ",http://127.0.0.1:"
				+ peer.getAddress().getPort() + "/ppmi/ps");
		PPMIClientManager m = PPMIClientManager.get("ps");
		try
		{
			m.updateState();
			long end = System.currentTimeMillis() + 10000;
			while (!m.isKnownClient("5001") && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue(m.isKnownClient("5001"));
			assertTrue(asked.get(0).toString(), asked.get(0).toString().startsWith(guid() + " "));

			// and the other way round: a peer with other hashes gets 404, then this monitor's set
			String sync = "<Envelope><Body><syncRequest><monitorHash>1</monitorHash><clientHash>1-1</clientHash>"
					+ "</syncRequest></Body></Envelope>";
			assertEquals(404, ppmi(sync, null, "0").getResponseCode());
			HttpURLConnection c = ppmi("<Envelope><Body><requestCollatorSet/></Body></Envelope>", null, "0");
			List set = (List) new ObjectInputStream(c.getInputStream()).readObject();
			PPMIClientInfo got = null;
			for (Object o : set)
				if ("5001".equals(((PPMIClientInfo) o).id))
					got = (PPMIClientInfo) o;
			assertEquals(l.url, got.listener);
			assertEquals("pg", got.group);
			assertEquals(5, got.maxBatch);
		}
		finally
		{
			data.remove("monitor.ppmiurls");
			m.updateState();
			peer.stop(0);
		}
	}
}
