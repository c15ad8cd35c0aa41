package com.drarirex.pt.ppm.monitor.parser;

import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * A request from a PPMI client or from a peer monitor. The client's session id travels in the
 * cookie pscolid; a peer monitor names itself in the headers PSMEMID (its prefix) and PSSYSID
 * (its system id).
 */
public abstract class PPMIClientHandler extends PPMIRequestHandler
{
	public static final String SESSION_COOKIE = "pscolid";
	public static final String PEER_HEADER = "PSMEMID";
	public static final String PEER_SYSTEM_HEADER = "PSSYSID";

	/** The client session id from the pscolid cookie, null without one. */
	protected String getId(HttpServletRequest req)
	{
		Cookie[] cookies = req.getCookies();
		if (cookies != null)
		{
			for (int i = 0; i < cookies.length; i++)
			{
				if (SESSION_COOKIE.equals(cookies[i].getName()))
					return cookies[i].getValue();
			}
		}
		return null;
	}

	/** The prefix of the peer monitor that sent the request, null when a client sent it. */
	protected String getPeer(HttpServletRequest req)
	{
		return req.getHeader(PEER_HEADER);
	}

	protected String getPeerSystem(HttpServletRequest req)
	{
		return req.getHeader(PEER_SYSTEM_HEADER);
	}

	/** A request from a client is passed on to the peers; one from a peer is not. */
	protected boolean needForward(HttpServletRequest req)
	{
		return getPeer(req) == null;
	}

	/** True when the pscolid session is known to this site's manager. */
	protected boolean isSessionValid(HttpServletRequest req) throws MonitorException
	{
		String id = getId(req);
		return id != null && PPMIClientManager.get(req).isKnownClient(id);
	}

	/** Detail text of the events reporting this request: session, client address and peer. */
	protected String getEventExtraData(HttpServletRequest req)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("session: ").append(getId(req))
		   .append(" client: ").append(req.getRemoteAddr());
		String peer = getPeer(req);
		if (peer != null)
			buf.append(" peer: ").append(peer).append('@').append(getPeerSystem(req));
		return buf.toString();
	}

	/** The request document as UTF-8 bytes, to post it on to the peers. */
	protected byte[] self()
	{
		try
		{
			return getSourceXML().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException x)
		{
			return getSourceXML().getBytes();
		}
	}
}
