/*
 * Shares one process-wide context, created lazily under the class lock. Once init is called it
 * records the servlet context and routes log and trace messages to the servlet log; before that
 * they go to standard output or standard error.
 */
package com.drarirex.pt.ppm.monitor;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * MonitorContext provides access to the application context.
 */
public class MonitorContext
{
	private static MonitorContext onlyOneContext = null;

	private boolean initialized;

	protected ServletContext servletContext = null;

	private MonitorContext()
	{
		this.initialized = false;
	}

	public static synchronized MonitorContext get()
	{
		if (onlyOneContext != null)
			return onlyOneContext;
		
		onlyOneContext = new MonitorContext();
		return onlyOneContext;
	}

	/**
	 * Only the first call takes effect; later calls return without reading the new config.
	 */
	public synchronized void init(ServletConfig config)
	{
		if (this.initialized)
			return;
		this.initialized = true;

		servletContext = config.getServletContext();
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
			servletContext.log(msg, t);
		}
		else
		{
			// log the message locally
			System.err.println(msg);
			// Before init the throwable must be non-null, since its stack trace is printed here.
			t.printStackTrace();
		}
	}

	public void trace(String msg)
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

	public ServletContext getServletContext()
	{
		return servletContext;
	}

}
