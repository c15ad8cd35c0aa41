package psft.pt8;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import appserver.AppServer;

/**
 * The web application as the README starts it, for tests: Jetty on 127.0.0.1 serving a copy of
 * src/main/webapp with its web.xml (what the requests write stays in the copy), beside the
 * stand-in application server. Each servlet's configDir points at the copy's site folders, whose
 * psserver names that stand-in's port. One of each per test JVM, since the site configuration
 * cache is static.
 */
public final class WebApp
{
	private static WebApp instance;

	public final AppServer appServer;
	public final Server jetty;
	public final File webRoot;
	public final File configDir;

	private WebApp() throws Exception
	{
		appServer = new AppServer().start(0);
		webRoot = Files.createTempDirectory("webapp").toFile();
		configDir = new File(webRoot, "WEB-INF/psftdocs");
		Path shipped = Paths.get("src/main/webapp");
		try (Stream<Path> files = Files.walk(shipped))
		{
			for (Path p : (Iterable<Path>)files::iterator)
			{
				Path to = webRoot.toPath().resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path config = configDir.toPath().resolve("ps/configuration.properties");
		String text = new String(Files.readAllBytes(config), StandardCharsets.ISO_8859_1);
		Files.write(config, text.replace("127.0.0.1:9000", "127.0.0.1:" + appServer.getPort())
				.getBytes(StandardCharsets.ISO_8859_1));

		StringBuilder override = new StringBuilder("<web-app>");
		for (String servlet : new String[] { "psp", "monitor", "ppmi" })
			override.append("<servlet><servlet-name>").append(servlet)
					.append("</servlet-name><init-param><param-name>configDir</param-name><param-value>")
					.append(configDir.getAbsolutePath()).append("</param-value></init-param></servlet>");
		File overrideXml = new File(webRoot, "override-web.xml");
		Files.write(overrideXml.toPath(), override.append("</web-app>").toString().getBytes(StandardCharsets.UTF_8));

		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		jetty.addConnector(connector);
		WebAppContext context = new WebAppContext(webRoot.getPath(), "/");
		context.setOverrideDescriptor(overrideXml.getAbsolutePath());
		context.setParentLoaderPriority(true);
		jetty.setHandler(context);
		jetty.start();
	}

	public static synchronized WebApp get() throws Exception
	{
		if (instance == null)
			instance = new WebApp();
		return instance;
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort() + path;
	}

	/** Opens a request to path with the cookies given ("a=1; b=2"), not following redirects. */
	public HttpURLConnection open(String path, String cookies) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)new URL(url(path)).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0");
		if (cookies != null)
			c.setRequestProperty("Cookie", cookies);
		return c;
	}

	/** The body of a finished request, error bodies included. */
	public static String body(HttpURLConnection c) throws IOException
	{
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		if (in == null)
			return "";
		try (InputStream i = in)
		{
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
