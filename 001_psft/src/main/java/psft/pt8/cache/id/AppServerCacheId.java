package psft.pt8.cache.id;

/**
 * An application server, written "<appserver name>:<JSL port>" as the sites name it.
 */
public class AppServerCacheId extends StringCacheId
{
	public AppServerCacheId(String appServer)
	{
		super(appServer == null ? null : appServer.trim());
	}
}
