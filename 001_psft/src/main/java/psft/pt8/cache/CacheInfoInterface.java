package psft.pt8.cache;

import java.util.Hashtable;
import java.util.Properties;

/**
 * What the cache needs to know about the request it stores for or reads for.
 */
public interface CacheInfoInterface
{
	String getPortalName();

	String getPSHome();

	Properties getSessionProps();

	String getLanguageCode();

	String getOprId();

	Hashtable getUserRoles();

	Integer getUserRolesKey();

	String getPortalURI();

	Hashtable getUserPersOptions();

	Integer getUserPersOptionsKey();

	UserInfo getUserInfo();

	String getAppServer();
}
