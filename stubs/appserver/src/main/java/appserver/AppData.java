// Stand-in application server (stands in for the real application server domain): its small data
// set, read from appserver/data.properties: users (password, language, timeout minutes, roles,
// permissions, options, may switch user, locked), monitor URL, system information, key store file.
// It also holds the state the services change: passwords, signed-on tokens, stored attachments.
package appserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class AppData
{
	public static class User
	{
		public final String id;
		public volatile String password;
		public final String lang;
		public final int timeoutMinutes;
		public final List<String> roles;
		public final List<String> permissions;
		public final Map<String, String> options;
		public final boolean psAdmin;
		public final boolean canSwitch;
		public final boolean locked;

		User(Properties p, String id)
		{
			String k = "user." + id + ".";
			this.id = id;
			password = p.getProperty(k + "password", "");
			lang = p.getProperty(k + "lang", "ENG");
			timeoutMinutes = Integer.parseInt(p.getProperty(k + "timeout", "20"));
			roles = list(p.getProperty(k + "roles", ""));
			permissions = list(p.getProperty(k + "permissions", ""));
			options = new java.util.LinkedHashMap<>();
			for (String o : list(p.getProperty(k + "options", ""))) {
				int eq = o.indexOf('=');
				options.put(o.substring(0, eq), o.substring(eq + 1));
			}
			psAdmin = Boolean.parseBoolean(p.getProperty(k + "admin", "false"));
			canSwitch = Boolean.parseBoolean(p.getProperty(k + "canswitch", "false"));
			locked = Boolean.parseBoolean(p.getProperty(k + "locked", "false"));
		}
	}

	public final Properties props;
	public final Map<String, User> users = new ConcurrentHashMap<>();
	public final String appPassword;
	public final String domainName;
	/** token -> user id, for every signed-on session */
	public final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** token -> user id, for every token this server issued: it signs on again after its session ended */
	public final Map<String, String> issued = new ConcurrentHashMap<>();
	public final File fileStore;
	public volatile String monitorUrl;
	public volatile int monitorUrlVersion = 1;

	public AppData(Properties p) throws IOException
	{
		props = p;
		for (String id : list(p.getProperty("users", "")))
			users.put(id.toUpperCase(), new User(p, id));
		appPassword = p.getProperty("app.password", "PS");
		domainName = p.getProperty("domain.name", "APPDOM");
		monitorUrl = p.getProperty("monitor.url", "");
		String store = p.getProperty("filestore");
		fileStore = store != null ? new File(store) : Files.createTempDirectory("appserver-files").toFile();
	}

	public static AppData load() throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = AppData.class.getResourceAsStream("data.properties")) {
			p.load(in);
		}
		p.putAll(System.getProperties().entrySet().stream()
			.filter(e -> e.getKey().toString().startsWith("appserver."))
			.collect(java.util.stream.Collectors.toMap(e -> e.getKey().toString().substring(10), Map.Entry::getValue)));
		return new AppData(p);
	}

	public User user(String id)
	{
		return id == null ? null : users.get(id.trim().toUpperCase());
	}

	/** signed-on user of a token, or null */
	public User signedOn(String token)
	{
		String id = token == null ? null : tokens.get(token);
		return id == null ? null : user(id);
	}

	public boolean isSignedOn(String userId)
	{
		return tokens.containsValue(userId.toUpperCase());
	}

	public void setMonitorUrl(String url)
	{
		monitorUrl = url;
		monitorUrlVersion++;
	}

	public InputStream resource(String name)
	{
		return AppData.class.getResourceAsStream(name);
	}

	static List<String> list(String s)
	{
		if (s == null || s.trim().isEmpty())
			return Collections.emptyList();
		List<String> l = new ArrayList<>();
		for (String x : s.split(","))
			l.add(x.trim());
		return l;
	}
}
