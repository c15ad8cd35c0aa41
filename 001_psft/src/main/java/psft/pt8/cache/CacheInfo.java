/*
 * Declares the per-request facts a cache needs as abstract getters: portal, PS home, session
 * properties, language, operator ID, roles, personalization options and their keys. Static helpers
 * pull those facts from a NetSession so that subclasses can delegate to them. The helpers return
 * an empty string or null instead of failing when the session or its login data is missing.
 */
package psft.pt8.cache;

import java.util.Hashtable;
import java.util.Properties;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.gen.BuildConstants;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetSession;
import psft.pt8.util.PSHttpUtil;

public abstract class CacheInfo implements BuildConstants,CacheInfoInterface
{

	public abstract String getPortalName();

	public abstract String getPSHome();

	public abstract Properties getSessionProps();

	public abstract String getLanguageCode();

	public abstract String getOprId();

	public abstract java.util.Hashtable getUserRoles();

	public abstract Integer getUserRolesKey();

	// No portal URI by default; subclasses may supply one
	public String getPortalURI() 
	{
		return null;
	}

	public abstract java.util.Hashtable getUserPersOptions();

	public abstract Integer getUserPersOptionsKey();

	public abstract UserInfo getUserInfo();

	public final String getAppServer()
	{
		return getPSHome();
	}

	static public final String getOprId(NetSession session)
	{	
		// A null session, or any exception the session throws, yields an empty string instead of
		// propagating.
		try
		{
			if (session == null)
				return "";
			return session.getOprId();
		}
		catch(Exception e)
		{
			return "";
		}
	}

	static public final String getLanguageCode(NetSession session)
	{	
		try
		{
			if (session == null)
				return "";
			return session.getLanguageCd();
		}
		catch(Exception e)
		{
			return "";
		}
	}
	
	static public final Hashtable getUserRoles(NetSession session) 
	{	
		Hashtable roles=null;
		if (session != null)
		{
			LoginInfo li = session.getLoginInfo();
			// Roles stay null when there is no session or no login information.
			if (li != null)
				roles = li.getUserRoles();
		}

		return roles;
	}


	static public final Hashtable getUserPersOptions(NetSession session) 
	{	
		Hashtable roles=null;
		if (session != null)
		{
			LoginInfo li = session.getLoginInfo();
			if (li != null)
				roles = li.getUserOptions();
		}

		return roles;
	}

	static public final Integer getUserPersOptionsKey(NetSession session) 
	{	
		Hashtable persOptions = getUserPersOptions(session);
		// A null key means no personalization options were available; otherwise
		// UserPersOptionsKeyList maps the table to a key.
		if (persOptions == null) return null;
		
		return UserPersOptionsKeyList.getPersOptionsKey(persOptions);
	}

	static public final Integer getUserRolesKey(NetSession session) 
	{
		Hashtable roles = getUserRoles(session);
		if (roles == null) return null;
		// Same pattern as the options key: no roles table gives null, otherwise RoleKeyList
		// supplies the key.
		return RoleKeyList.getUserRolesKey(roles);
             }

	static public final String getPSHome(PSHttpServletRequest request)
	{
		return PSHttpUtil.getCurrpsHome(request);
	}

	static public final UserInfo getUserInfo(NetSession session)
	{
		// Each part is fetched independently, so a missing session gives an empty operator ID with
		// null roles and options.
		return new UserInfo(getOprId(session),getUserRoles(session),getUserPersOptions(session)) ;
	}

}
