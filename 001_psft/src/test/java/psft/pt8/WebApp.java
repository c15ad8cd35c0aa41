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
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import appserver.AppServer;
import psft.pt8.auth.PSAuthenticator;
import webhost.WebLogicHost;

/**
 * The web application as the README starts it, for tests: the WebLogic host stand-in serving a copy of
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
		// where a WebLogic domain keeps the application, six folders below the domain
		webRoot = Files.createDirectories(Files.createTempDirectory("domain").resolve("applications/peoplesoft/PORTAL")).toFile();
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

		WebLogicHost context = new WebLogicHost(webRoot.getPath());
		context.setOverrideDescriptor(overrideXml.getAbsolutePath());
		context.setParentLoaderPriority(true);
		jetty = context.start(0);
		appServer.data().monitorUrl = url("/monitor/ps");
		// site ps boots on its first request: before the tests' sites, since the first site that
		// asks sets the switches of the performance agents (safe mode, ENABLEPPMAGENT)
		body(open("/psp/ps/PORTAL/NODE/c/MENU.COMP.GBL", null));
	}

	/** adds a copy of site ps, with the settings given, to the site folders and the cache */
	public File addSite(String name, String settings) throws Exception
	{
		File site = new File(configDir, name);
		site.mkdirs();
		for (File f : new File(configDir, "ps").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(site, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File(site, "configuration.properties").toPath(), settings.getBytes(StandardCharsets.ISO_8859_1),
			StandardOpenOption.APPEND);
		PSAuthenticator.getPSCacheHashTable().loadAllProps(configDir.listFiles(), null, configDir.getPath());
		return site;
	}

	/** removes a site's folder, and so the site */
	public void removeSite(File site) throws Exception
	{
		try (Stream<Path> files = Files.walk(site.toPath()))
		{
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		PSAuthenticator.getPSCacheHashTable().loadAllProps(configDir.listFiles(), null, configDir.getPath());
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
