// Stand-in for weblogic.management.MBeanHome, the local management home of a WebLogic server:
// the domain name and the runtime MBean of this server. The server state is read from the
// properties file named by the system property weblogic.stub.config, then from system
// properties (which win): weblogic.Name (server name), weblogic.Domain (domain name) and
// weblogic.ServerRuntime.<Attribute> (ListenAddress "host/ip", ListenPort, ListenPortEnabled,
// SSLListenAddress, SSLListenPort, SSLListenPortEnabled, JVMID).
package weblogic.management;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Properties;

import javax.management.InstanceNotFoundException;

import weblogic.management.runtime.ServerRuntimeMBean;

public class MBeanHome {

	public static final String LOCAL_JNDI_NAME = "weblogic.management.home.localhome";

	private static final String RUNTIME_PREFIX = "weblogic.ServerRuntime.";

	private final Properties state;

	public MBeanHome() {
		state = loadState();
	}

	public String getDomainName() {
		return state.getProperty("weblogic.Domain", "mydomain");
	}

	/**
	 * The runtime MBean of the named server; only this server's "ServerRuntime" exists.
	 */
	public Object getRuntimeMBean(String name, String type) throws InstanceNotFoundException {
		String serverName = state.getProperty("weblogic.Name", "myserver");
		if (!"ServerRuntime".equals(type) || name == null || !name.equals(serverName)) {
			throw new InstanceNotFoundException(getDomainName() + ":Name=" + name + ",Type=" + type);
		}
		Properties attrs = new Properties();
		// what a freshly started server reports when its configuration sets nothing else
		attrs.setProperty("ListenAddress", "localhost/127.0.0.1");
		attrs.setProperty("ListenPort", "7001");
		attrs.setProperty("ListenPortEnabled", "true");
		attrs.setProperty("SSLListenAddress", "localhost/127.0.0.1");
		attrs.setProperty("SSLListenPort", "7002");
		attrs.setProperty("SSLListenPortEnabled", "false");
		attrs.setProperty("JVMID", Integer.toHexString((ManagementFactory.getRuntimeMXBean().getName() + serverName).hashCode()));
		for (Iterator it = state.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.startsWith(RUNTIME_PREFIX)) {
				attrs.setProperty(key.substring(RUNTIME_PREFIX.length()), state.getProperty(key));
			}
		}
		attrs.setProperty("Name", serverName);
		return new ServerRuntimeMBean(attrs);
	}

	static Properties loadState() {
		Properties p = new Properties();
		String file = System.getProperty("weblogic.stub.config");
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException x) {
				System.err.println("weblogic stand-in: cannot read " + file + ": " + x);
			}
		}
		Properties sys = System.getProperties();
		for (Iterator it = sys.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			if (key instanceof String && ((String) key).startsWith("weblogic.")) {
				p.setProperty((String) key, sys.getProperty((String) key));
			}
		}
		return p;
	}
}
