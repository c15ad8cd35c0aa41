package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerfLogger;

import java.io.Serializable;

import javax.servlet.ServletContext;

/**
 * Performance agent logger writing to the servlet log. trace() writes only when tracing is on.
 */
public class PIAPerfLogger implements IPSPerfLogger, Serializable
{
	/**
	 * Transient: a deserialized logger writes through the PIAContext's servlet context.
	 */
	private transient ServletContext m_context;
	private boolean m_bTracing;

	public PIAPerfLogger(ServletContext context)
	{
		this(context, false);
	}

	public PIAPerfLogger(ServletContext context, boolean bTracing)
	{
		m_context = context;
		m_bTracing = bTracing;
	}

	private ServletContext getContext()
	{
		if (m_context == null)
			m_context = PIAContext.getPIAContext().getServletContext();
		return m_context;
	}

	public void log(String msg)
	{
		ServletContext ctx = getContext();
		if (ctx != null)
			ctx.log(msg);
		else
			System.out.println(msg);
	}

	public void log(String msg, Exception e)
	{
		ServletContext ctx = getContext();
		if (ctx == null)
		{
			System.err.println(msg);
			if (e != null)
				e.printStackTrace();
		}
		else if (e == null)
			ctx.log(msg);
		else
			ctx.log(msg, e);
	}

	public void trace(String msg)
	{
		if (m_bTracing)
			log(msg);
	}

	public boolean isTracing()
	{
		return m_bTracing;
	}
}
