package psft.pt8.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import psft.pt8.wsconfig.DcmFixture;

/** Each server's discovery against the stand-in of its admin API. */
public class DiscoveryTest {

	private final Properties saved = (Properties) System.getProperties().clone();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreProperties() {
		System.setProperties(saved);
	}

	private static Object fake(Class type, final Object answer) {
		return Proxy.newProxyInstance(DiscoveryTest.class.getClassLoader(), new Class[] {type},
			new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) {
					if (m.getReturnType() == String.class || m.getReturnType() == Object.class)
						return answer;
					return m.getReturnType() == boolean.class ? (Object) Boolean.FALSE : null;
				}
			});
	}

	private static Map discover(WebProfileDiscovery d, Properties cfg, boolean expected) {
		HashMap out = new HashMap();
		HttpServletRequest req = (HttpServletRequest) fake(HttpServletRequest.class, "/ps/x");
		ServletContext ctx = (ServletContext) fake(ServletContext.class, "server1");
		assertEquals(out.toString(), expected, d.getServerProperties(req, ctx, cfg, out));
		return out;
	}

	@Test
	public void webLogicTakesPortsFromTheRuntimeMBeanAndTheCookieFromWeblogicXml() throws Exception {
		File webInf = new File(tmp.getRoot(), "PORTAL/WEB-INF");
		new File(webInf, "psftdocs/ps").mkdirs();
		try (Writer w = new FileWriter(new File(webInf, "weblogic.xml"))) {
			w.write("<weblogic-web-app><session-descriptor><session-param><param-name>CookieName</param-name>"
				+ "<param-value>PORTAL-PSJSESSIONID</param-value></session-param><session-param>"
				+ "<param-name>CookieDomain</param-name><param-value>.Example.com</param-value>"
				+ "</session-param></session-descriptor></weblogic-web-app>");
		}
		Properties cfg = new Properties();
		cfg.setProperty("configPath", new File(webInf, "psftdocs/ps").getPath().replace('\\', '/'));
		System.setProperty("weblogic.Name", "PIA");
		System.setProperty("weblogic.ServerRuntime.ListenPort", "8080");

		Map out = discover(new WebLogicDiscovery(), cfg, true);
		assertEquals("8080", out.get("PortalHTTPPort"));
		assertEquals("PORTAL-PSJSESSIONID", out.get("ps.discovery.sessionCookieName"));
		assertEquals(".example.com", out.get("AuthTokenDomain"));

		// without a CookieName the server is probed on its listen port, where nothing answers
		new File(webInf, "weblogic.xml").delete();
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		s.close();
		System.setProperty("weblogic.ServerRuntime.ListenAddress", "127.0.0.1/127.0.0.1");
		System.setProperty("weblogic.ServerRuntime.ListenPort", "" + s.getLocalPort());
		out = discover(new WebLogicDiscovery(), cfg, false);
		assertTrue(out.get("ps.discovery.error").toString().indexOf("session cookie settings") != -1);
	}

	@Test
	public void ibmReadsTransportsAndSessionManagerOfThisServerOnly() {
		System.setProperty("java.naming.factory.initial", "com.ibm.websphere.naming.WsnInitialContextFactory");
		System.setProperty("was.local", "true");
		System.setProperty("was.session.cookieDomain", ".Corp.com");

		Map out = discover(new IBMDiscovery(), new Properties(), true);
		assertEquals("9080", out.get("ps.discovery.listenPort"));
		assertEquals("9443", out.get("ps.discovery.sslListenPort"));
		assertEquals(".corp.com", out.get("AuthTokenDomain"));
		assertEquals("1800", out.get("ps.discovery.maxInactiveInterval"));

		// the servlet context names server1, the cell another server
		System.setProperty("was.server", "server2");
		out = discover(new IBMDiscovery(), new Properties(), false);
		assertTrue(out.get("ps.discovery.error").toString().indexOf("reinstall WebSphere") != -1);
	}

	@Test
	public void oracleCopiesTheWebServerConfig() throws Exception {
		File home = DcmFixture.create(tmp.getRoot());
		System.setProperty("oracle.home", home.getPath());
		System.setProperty("oracle.oc4j.component.name", "psft");

		Map out = discover(new OracleDiscovery(), new Properties(), true);
		assertEquals("8443", out.get("PortalHTTPSPort"));
		assertEquals("true", out.get("ps.discovery.sslListenPortEnabled"));
		assertEquals("4242", out.get("ps.discovery.JVMID"));
		assertEquals(".example.com", out.get("AuthTokenDomain"));
	}
}
