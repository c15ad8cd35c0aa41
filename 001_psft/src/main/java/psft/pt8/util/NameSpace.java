package psft.pt8.util;

/**
 * The path of a cache store, e.g. "/CACHESTORE/MENU/"; the cache keeps the entries of each name
 * space in their own folder.
 */
public class NameSpace extends Path
{
	public NameSpace()
	{
	}
}
