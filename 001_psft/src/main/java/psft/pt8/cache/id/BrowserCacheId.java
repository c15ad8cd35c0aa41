package psft.pt8.cache.id;

/**
 * A browser variant: type, version and platform joined by ";". Missing parts count as "".
 */
public class BrowserCacheId extends StringCacheId
{
	public BrowserCacheId(String type, String version, String platform)
	{
		super(new StringBuffer(type == null ? "" : type).append(";")
			.append(version == null ? "" : version).append(";")
			.append(platform == null ? "" : platform).toString());
	}
}
