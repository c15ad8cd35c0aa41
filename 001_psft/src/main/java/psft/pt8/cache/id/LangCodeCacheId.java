package psft.pt8.cache.id;

/**
 * A language code, e.g. "ENG". A site's language store is keyed by these.
 */
public class LangCodeCacheId extends StringCacheId
{
	public LangCodeCacheId(String langCode)
	{
		super(langCode);
	}
}
