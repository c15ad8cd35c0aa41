package com.drarirex.pt.ppm.monitor.parser;

import com.drarirex.pt.ppm.monitor.MonitorException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

/**
 * One PPMI request. PPMIHandler feeds it the elements inside the request element while parsing,
 * then the servlet calls execute to carry it out and write the reply.
 */
public abstract class PPMIRequestHandler
{
	private String m_sSourceXML = null;

	/** The request document as received. */
	public void setSourceXML(String xml)
	{
		m_sSourceXML = xml;
	}

	public String getSourceXML()
	{
		return m_sSourceXML;
	}

	/** The omiHeader version of the request, null when it has none. */
	public abstract void setVersion(String version);

	/** An element inside the request element starts; name is its local name. */
	public abstract void startElement(String name, Attributes attrs);

	public abstract void endElement(String name);

	/** Text inside the request element, possibly in several pieces. */
	public abstract void characters(String text);

	/**
	 * Carries out the request and writes the reply.
	 * @return true when the request succeeded
	 */
	public abstract boolean execute(HttpServletRequest req, HttpServletResponse resp) throws IOException, MonitorException;
}
