package com.drarirex.pt.ppm.monitor.parser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of a PPMI envelope (parse namespace aware). It reads the omiHeader version, and the
 * first element inside Body names the request: the handler class of that local name in package
 * ...parser.handlers is created and gets every element and text inside the request element.
 * An unknown request leaves getRequestHandler() null.
 */
public class PPMIHandler extends DefaultHandler
{
	private static final String HANDLER_PACKAGE = "com.drarirex.pt.ppm.monitor.parser.handlers.";

	private PPMIRequestHandler m_handler = null;
	private boolean m_bInBody = false;
	private boolean m_bInVersion = false;
	private StringBuffer m_version = null;
	/** Elements open inside Body; 1 while in the request element itself. */
	private int m_nDepth = 0;
	private boolean m_bRequestSeen = false;

	public PPMIRequestHandler getRequestHandler()
	{
		return m_handler;
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs)
	{
		String name = name(localName, qName);
		if (!m_bInBody)
		{
			if ("Body".equals(name))
				m_bInBody = true;
			else if ("version".equals(name))
			{
				m_bInVersion = true;
				m_version = new StringBuffer();
			}
			return;
		}
		m_nDepth++;
		if (m_nDepth == 1)
		{
			// only the first request of a body counts
			if (!m_bRequestSeen)
			{
				m_bRequestSeen = true;
				m_handler = createHandler(name);
				if (m_handler != null)
					m_handler.setVersion(m_version == null ? null : m_version.toString().trim());
			}
		}
		else if (m_handler != null)
			m_handler.startElement(name, attrs);
	}

	public void endElement(String uri, String localName, String qName)
	{
		String name = name(localName, qName);
		if (!m_bInBody)
		{
			if ("version".equals(name))
				m_bInVersion = false;
			return;
		}
		if (m_nDepth == 0)
		{
			// end of Body
			m_bInBody = false;
			return;
		}
		if (m_nDepth > 1 && m_handler != null)
			m_handler.endElement(name);
		m_nDepth--;
	}

	public void characters(char[] ch, int start, int length)
	{
		if (m_bInVersion)
			m_version.append(ch, start, length);
		else if (m_bInBody && m_nDepth > 0 && m_handler != null)
			m_handler.characters(new String(ch, start, length));
	}

	private static String name(String localName, String qName)
	{
		if (localName != null && localName.length() > 0)
			return localName;
		int colon = qName.indexOf(':');
		return (colon < 0) ? qName : qName.substring(colon + 1);
	}

	/**
	 * Only request handler classes of the handlers package are created.
	 */
	private static PPMIRequestHandler createHandler(String name)
	{
		if (name.indexOf('.') >= 0)
			return null;
		try
		{
			Class c = Class.forName(HANDLER_PACKAGE + name, false, PPMIHandler.class.getClassLoader());
			if (!PPMIRequestHandler.class.isAssignableFrom(c))
				return null;
			return (PPMIRequestHandler) c.newInstance();
		}
		catch (Exception x)
		{
			return null;
		}
		catch (LinkageError e)
		{
			return null;
		}
	}
}
