// Stand-in for the web container of the WebLogic server that the web application is deployed to.
// Jetty serves the war (or a web root) on 127.0.0.1; the servlet context reports WebLogic's server
// info, so that the web profile runs WebLogic's discovery, and the server's runtime state that the
// WebLogic admin API stand-in (stubs/web, weblogic.*) answers with is this server's: its name and
// the address and port it listens on.
// Start: webhost.WebLogicHost <port> <war or web root>
package webhost;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebLogicHost extends WebAppContext {

	public static final String SERVER_INFO = "WebLogic Server 8.1 SP4";

	public WebLogicHost(String war) {
		super(war, "/");
		_scontext = new Context() {
			public String getServerInfo() {
				return SERVER_INFO;
			}
		};
	}

	/** Serves this web application on 127.0.0.1:port (0 for a free one). */
	public Server start(int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(this);
		server.start();
		System.setProperty("weblogic.Name", System.getProperty("weblogic.Name", "PIA"));
		System.setProperty("weblogic.ServerRuntime.ListenAddress", "127.0.0.1/127.0.0.1");
		System.setProperty("weblogic.ServerRuntime.ListenPort", String.valueOf(connector.getLocalPort()));
		return server;
	}

	public static void main(String[] args) throws Exception {
		new WebLogicHost(args[1]).start(Integer.parseInt(args[0])).join();
	}
}
