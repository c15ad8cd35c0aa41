// Stand-in support for the com.ibm.websphere.management admin API: the configuration of the
// WebSphere cell the stand-ins answer from. It is read from the properties file named by the
// system property was.stub.config, then from system properties (which win):
//   was.cell, was.node, was.server          names in the cell (JNDI cell/cellname, thisNode/nodename)
//   was.local=true                          this JVM is a server process (local ConfigService)
//   was.dmgr=true                           the node is managed by a deployment manager
//   was.soap.host, was.soap.port            the server's SOAP connector (localhost, 8880)
//   was.transports                          transport names, e.g. HTTPTransport_1,HTTPTransport_2
//   was.<transport>.host/.port/.sslEnabled  each transport's address and SSL flag
//   was.session.cookieName/.cookieDomain/.invalidationTimeout (minutes)
package com.ibm.websphere.management;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

public class CellState {

	private final Properties p = new Properties();

	private CellState() {
		// an installed server with nothing changed
		p.setProperty("was.cell", "localhostNode01Cell");
		p.setProperty("was.node", "localhostNode01");
		p.setProperty("was.server", "server1");
		p.setProperty("was.soap.host", "localhost");
		p.setProperty("was.soap.port", "8880");
		p.setProperty("was.transports", "HTTPTransport_1,HTTPTransport_2");
		p.setProperty("was.HTTPTransport_1.host", "*");
		p.setProperty("was.HTTPTransport_1.port", "9080");
		p.setProperty("was.HTTPTransport_1.sslEnabled", "false");
		p.setProperty("was.HTTPTransport_2.host", "*");
		p.setProperty("was.HTTPTransport_2.port", "9443");
		p.setProperty("was.HTTPTransport_2.sslEnabled", "true");
		p.setProperty("was.session.cookieName", "JSESSIONID");
		p.setProperty("was.session.invalidationTimeout", "30");
	}

	/** The state as configured now. */
	public static CellState load() {
		CellState s = new CellState();
		String file = System.getProperty("was.stub.config");
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				s.p.load(in);
			} catch (IOException x) {
				System.err.println("WebSphere stand-in: cannot read " + file + ": " + x);
			}
		}
		Properties sys = System.getProperties();
		for (Iterator it = sys.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			if (key instanceof String && ((String) key).startsWith("was.")) {
				s.p.setProperty((String) key, sys.getProperty((String) key));
			}
		}
		return s;
	}

	public String get(String key) {
		return p.getProperty(key);
	}

	public boolean is(String key) {
		return "true".equalsIgnoreCase(p.getProperty(key));
	}
}
