package com.drarirex.pt.ppm.monitor.jb;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named object with its attributes, written as one element of a PPMI objectDescriptionSet.
 */
public class ObjectDescription
{
	private String m_sName;
	private LinkedHashMap m_attributes = new LinkedHashMap();

	public ObjectDescription(String name, Map attributes)
	{
		m_sName = name;
		if (attributes != null)
			m_attributes.putAll(attributes);
	}

	public void writePPMI(PrintWriter os)
	{
		os.println("<objectDescription>");
		os.print("<objectName><![CDATA[");
		os.print(m_sName);
		os.println("]]></objectName>");
		for (Iterator i = m_attributes.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			os.print("<attribute name=\"");
			os.print(e.getKey());
			os.print("\"><![CDATA[");
			os.print(e.getValue() == null ? "" : e.getValue());
			os.println("]]></attribute>");
		}
		os.println("</objectDescription>");
	}
}
