package psft.pt8.cache.manager;

/**
 * The store of one portal in a site and language: one store per portal URI (or host and port)
 * the portal was reached by, each under a StringCacheId of the URI.
 */
public class _PortalURICacheManager extends PathCacheManager
{
	public _PortalURICacheManager(String psHome, String lang, String portal)
	{
		super(portalPath(psHome, lang, portal));
	}
}
