package psft.pt8.util;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import psft.pt8.cache.CacheUtil;

/**
 * PIAContext gives the web application's context to the classes that have no servlet at hand.
 * There is one per web application; the first servlet to start initializes it.
 */
public class PIAContext
{
	private static PIAContext onlyOneContext = null;

	private boolean initialized;

	protected ServletContext servletContext = null;

	private PIAContext()
	{
		this.initialized = false;
	}

	/**
	 * Created lazily on the first call; synchronized so concurrent callers get the same instance.
	 */
	public static synchronized PIAContext getPIAContext()
	{
		if (onlyOneContext == null)
			onlyOneContext = new PIAContext();
		return onlyOneContext;
	}

	/**
	 * Only the first call takes effect; later configs are ignored. It also locates the cache
	 * configuration of the web application, which the cache classes read.
	 */
	public synchronized void init1(ServletConfig config)
	{
		if (this.initialized)
			return;
		this.initialized = true;

		servletContext = config.getServletContext();

		try
		{
			CacheUtil.loadCacheContext(this);
		}
		catch (RuntimeException e)
		{
			log(e, "PIA: cache configuration not loaded");
		}
	}

	public void log(String msg)
	{
		if (this.initialized)
		{
			servletContext.log(msg);
		}
		else
		{
			// log the message locally
			System.out.println(msg);
		}
	}

	public void log(String msg, Throwable t)
	{
		if (this.initialized)
		{
			if (t == null)
				servletContext.log(msg);
			else
				servletContext.log(msg, t);
		}
		else
		{
			// log the message locally
			System.err.println(msg);
			if (t != null)
				t.printStackTrace();
		}
	}

	/**
	 * Same as log(msg, t), with the arguments the other way round.
	 */
	public void log(Throwable t, String msg)
	{
		log(msg, t);
	}

	/**
	 * Before a servlet initializes it (a program run on its own, such as the cache mains), this is
	 * a context whose web root is the working directory and whose log is stdout.
	 */
	public synchronized ServletContext getServletContext()
	{
		if (servletContext == null)
			servletContext = (ServletContext)Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class[] { ServletContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args)
					{
						if (m.getName().equals("getRealPath"))
							return new File(System.getProperty("user.dir"), (String)args[0]).getPath();
						if (m.getName().equals("log"))
							log(String.valueOf(args[0]));
						return m.getName().equals("getServerInfo") ? "standalone" : null;
					}
				});
		return servletContext;
	}

}
