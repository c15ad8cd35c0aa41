/*
 * Writes HTML fragments for a monitoring page to the response held by each instance, choosing the
 * view in dispatch from the cmd request parameter. The clients view lists each client from
 * PPMIClientManager with its buffer and traffic figures. The agents view groups agents by system
 * from the manager's AgentManager and shows each cached configuration. Any other value shows links
 * to both views. Names, IDs and URLs pass through escapeHtml before output.
 */
package com.drarirex.pt.ppm.monitor;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * MonitorConsole class, contains the functionality for displaying PPMI Client
 * information
 */

public class MonitorConsole
{

	public static final String CMD = "cmd";

	public static final String CONSOLE = "console";

	public static final String CLIENTS = "ppmiclients";

	public static final String AGENTS = "agents";

	private static final String USER = "user";

	private static final String PWD = "pwd";

	private static final String LOGOUT = "logout";

	private static final String LOGGEDIN = "loggedin";

	private HttpServletRequest m_req;

	private HttpServletResponse m_resp;

	/**
	 * Keeps the request and response for the life of this object; each show method writes to the
	 * response's writer.
	 */
	public MonitorConsole(HttpServletRequest req, HttpServletResponse resp)
	{
		m_req = req;
		m_resp = resp;
	}

	/*
	 * Print a list of all of the current PPMI clients.
	 */
	public void showPPMIClients() throws IOException, MonitorException
	{
		// sessions counts every iterator entry while clients counts only non-null ones, so the
		// summary shows how many entries were empty.
		int sessions = 0;
		int clients = 0;

		PPMIClientManager clientManager = PPMIClientManager.get(m_req, false);
		PrintWriter out = m_resp.getWriter();


		out.println("<b>Clients</b> -- CurrentTime: "
				+ new java.util.Date(System.currentTimeMillis()) + "<br>");
		out.println("<table border='1'>");
		out.println("<tr><th>Group<th>Id<th>Url<th>Queue<br>Length<th>Estimated<br>Queue Size<th>Item<br>Processed<th>Estimated<br>Bytes Processed<th>Max Size<th>Running<br>Avg Size<th>LastComm<th>Limit");

		Iterator clientIter = clientManager.ppmiClientIterator();
		while (clientIter.hasNext())
		{
			PPMIClient c = (PPMIClient) clientIter.next();
			sessions++;
			if (c!=null)
			{
				clients++;
				String id = c.getID();
				String hId = id;
				try
				{
					// Numeric IDs are shown in hex, for example "255" becomes "ff". A non-numeric
					// ID makes parseLong throw, and the text is kept as it is.
					hId = "" + Long.toHexString(Long.parseLong(c.getID()));
				}
				catch (NumberFormatException x)
				{
					// non-numeric id is shown as is
				}

				out.println("<tr><td>" + escapeHtml(c.getGroupName()) + "<td>" + escapeHtml(hId) + "<td>" + escapeHtml(c.getUrl()));
				out.println("<td>" + c.getCurrentBufferCount());
				out.println("<td>" + c.getCurrentBufferSize());
				out.println("<td>" + c.getItemsProcessed());
				out.println("<td>" + c.getBytesProcessed());
				out.println("<td>" + c.getPastMaxBufferSize());
				out.println("<td>" + c.getPastAvgBufferSize());
				// A last transmit time of zero is shown as N/A rather than as the epoch start.
				if (c.getLastTransmitTime()==0)
					out.println("<td>N/A");
				else
					out.println("<td>" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
							DateFormat.MEDIUM).format(new Date(c.getLastTransmitTime())));
				out.println("<td>" + c.getMaxBufferSize());
				out.println("<td>");
			}
		}

		out.println("</table>");

		out.println("<p>" + sessions + " Sessions, " + clients + " clients");
	}

	public void showAgents() throws IOException, MonitorException
	{
		PrintWriter out = m_resp.getWriter();
		PPMIClientManager clientManager = PPMIClientManager.get(m_req, false);

		out.println("<b>Agents</b> -- CurrentTime: "
				+ new java.util.Date(System.currentTimeMillis()) + "<br>");

		// When the manager is not initialized, only the heading is written and no system tables
		// follow.
		if (!clientManager.isInitialized())
			return;

		AgentManager agentManager = clientManager.getAgentManager();
		Iterator systemIter = agentManager.getSystemIterator();
		while (systemIter.hasNext())
		{
			String system = (String)systemIter.next();
			out.print("<br>System: ");
			out.println(escapeHtml(system));
			
		  out.println("<br><table border='1'>");
			out.println("<tr><th>Id<th>LastComm<th>Filter<th>Buf-Size<th>Send-Itvl<th>HeartBeat<th>Sample-Itvl<th>UserTrace<th>SamplingRate<th>SamplingFilter");
			Iterator agentIter = agentManager.getAgentIterator(system);
			while (agentIter.hasNext())
			{
				// Each entry maps an agent ID to its CacheInfo, whose configState supplies the
				// remaining columns.
				Map.Entry entry = (Map.Entry) agentIter.next();
				AgentManager.CacheInfo ci = (AgentManager.CacheInfo) entry.getValue();

				out.println("<tr>");
				out.println("<td>" + escapeHtml(entry.getKey()));
				out.println("<td>"
						+ DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
								DateFormat.MEDIUM).format(new Date(ci.lastCommunicationTime)));
				out.println("<td>" + ci.configState.m_nFilter);
				out.println("<td>" + ci.configState.m_nMaxBufferSize);
				out.println("<td>" + ci.configState.m_nBufferSendInterval);
				out.println("<td>" + ci.configState.m_nHeartbeatInterval);
				out.println("<td>" + ci.configState.m_nSampleInterval);
				out.println("<td>" + ci.configState.m_bUserTrace);
				out.println("<td>" + ci.configState.m_nSamplingRate);
				out.println("<td>" + ci.configState.m_nSamplingFilter);
			}
			out.println("</table>");
		}
	}

	public void showConsole() throws IOException
	{
		PrintWriter out = m_resp.getWriter();
		out.println("<br><a href='?cmd=" + CLIENTS + "'>Show Clients</a>");
		out.println("<br><a href='?cmd=" + AGENTS + "'>Show Agents</a>");
	}

	/**
	 * Replaces the five characters special in HTML text and attributes with entities, for example
	 * a<b becomes a&lt;b. A null value becomes the text "null" through String.valueOf.
	 */
	private static String escapeHtml(Object value)
	{
		String s = String.valueOf(value);
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '&': buf.append("&amp;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(ch);
			}
		}
		return buf.toString();
	}

	/**
	 * A missing cmd parameter, or any value other than ppmiclients or agents, falls through to the
	 * console links, since equals with a null argument returns false.
	 */
	public void dispatch() throws IOException, MonitorException
	{
		m_resp.getWriter();

		String cmd = m_req.getParameter(CMD);
		if (CLIENTS.equals(cmd))
			showPPMIClients();
		else if (AGENTS.equals(cmd))
			showAgents();
		else
			showConsole();
	}
}
