package psft.pt8.cache;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import psft.pt8.util.PIAContext;

/**
 * Gives the cache a web root (a temporary folder) through PIAContext, unless a servlet
 * initialized it already, and a CacheInfo for a made-up request.
 */
public final class WebRootFixture
{
	private WebRootFixture()
	{
	}

	public static synchronized void init() throws Exception
	{
		PIAContext ctx = PIAContext.getPIAContext();
		final File root = Files.createTempDirectory("webroot").toFile();
		final ServletContext sc = (ServletContext) proxy(ServletContext.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] a)
			{
				if (m.getName().equals("getRealPath"))
					return new File(root, (String) a[0]).getPath();
				if (m.getName().equals("getServerInfo"))
					return "test";
				return null;
			}
		});
		ctx.init1((ServletConfig) proxy(ServletConfig.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] a)
			{
				return m.getName().equals("getServletContext") ? sc : null;
			}
		}));
	}

	private static Object proxy(Class c, InvocationHandler h)
	{
		return Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, h);
	}

	public static CacheInfo info(final String site, final String opr, final Hashtable roles)
	{
		final Properties props = new Properties();
		props.setProperty("browserType", "IE");
		props.setProperty("browserVersion", "6");
		props.setProperty("browserPlatform", "WIN");
		return new CacheInfo()
		{
			public String getPortalName() { return "PORTAL"; }
			public String getPSHome() { return site; }
			public Properties getSessionProps() { return props; }
			public String getLanguageCode() { return "ENG"; }
			public String getOprId() { return opr; }
			public Hashtable getUserRoles() { return roles; }
			public Integer getUserRolesKey() { return roles == null ? null : RoleKeyList.getUserRolesKey(roles); }
			public String getPortalURI() { return "http://127.0.0.1/psp/" + site + "/"; }
			public Hashtable getUserPersOptions() { return null; }
			public Integer getUserPersOptionsKey() { return null; }
			public UserInfo getUserInfo() { return new UserInfo(opr, roles, null); }
		};
	}

	public static Hashtable roles(String[] names)
	{
		Hashtable h = new Hashtable();
		for (int i = 0; i < names.length; i++)
			h.put(names[i], names[i]);
		return h;
	}
}
