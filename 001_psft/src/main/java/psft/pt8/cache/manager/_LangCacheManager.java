package psft.pt8.cache.manager;

/**
 * The site's store: one store per cached language, each under its LangCodeCacheId.
 */
public class _LangCacheManager extends PathCacheManager
{
	public _LangCacheManager(String psHome)
	{
		super(sitePath(psHome));
	}
}
