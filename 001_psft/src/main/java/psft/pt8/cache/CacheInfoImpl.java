/*
 * Implements CacheInfo from a request's session properties. The constructor takes the NetSession
 * from the "JBridge" entry and builds a path parser from the request, and each getter forwards to
 * the static CacheInfo helpers or to that parser.
 */
package psft.pt8.cache;

import java.util.Hashtable;
import java.util.Properties;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.jb.JBEntry;
import psft.pt8.net.NetSession;
import psft.pt8.util.PSPathUtil;

public class CacheInfoImpl extends CacheInfo
{
	String portalName;
	String pshome;
	Properties sessionProps;
	String languageCode;
	String oprId;
	NetSession session;
	PSPathUtil putil;
	String portalURI;
	
	public CacheInfoImpl(Properties sessionProps,PSHttpServletRequest request) 
	{
		this.sessionProps = sessionProps;		
		JBEntry jb = (JBEntry)sessionProps.get("JBridge");
		// Without this entry, session, putil and portalURI stay null: portal name and PS home are
		// then null, operator ID and language empty, and roles null.
		if (jb == null)
			return;

		session = jb.getSession();
		String pathInfo = request.getPathInfo();
		putil = new PSPathUtil(pathInfo);
		portalURI = request.getPortalURI();
	}
	
	public String getPortalName() 
	{
		// Null-checked because the constructor may return before creating the parser.
		return putil == null ? null : putil.getPortal();
	}

	public String getPSHome() 
	{
		return putil == null ? null : putil.getPSHome();
	}

	public Properties getSessionProps()
	{
		return sessionProps;
	}

	public String getLanguageCode() 
	{
		return getLanguageCode(session);
	}

	public String getOprId() 
	{
		return getOprId(session);
	}

	public Hashtable getUserRoles()
	{
		Hashtable roles = getUserRoles(session);
		return roles;
	}

	public Integer getUserRolesKey()
	{
		return getUserRolesKey(session);
        }
	public String getPortalURI()
	{
		return portalURI;
	}
	
	public Hashtable getUserPersOptions()
	{
		return getUserPersOptions(session);
	}

	public Integer getUserPersOptionsKey()
	{
		return getUserPersOptionsKey(session);
        }

	public UserInfo getUserInfo()
	{
		return getUserInfo(session);
	}
	
}
