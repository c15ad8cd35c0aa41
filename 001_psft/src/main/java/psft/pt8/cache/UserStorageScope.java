/*
 * Scope for objects cached per user. The scope key is the user's OprScopeId, and the canonical key
 * is a StringCacheId of "CACHESCOPE.USER." followed by that id's text, built once in the
 * constructor and returned unchanged afterwards.
 */
package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;

public class UserStorageScope implements StorageScope
{
	public static final String SCOPE_IDENTIFIER = "CACHESCOPE.USER";

	private CacheId key;
	private StringCacheId canKey; // cached canonical key

	public UserStorageScope(String oprId)
	{
		this(new OprScopeId(oprId));
	}

	public UserStorageScope(OprScopeId oprId)
	{
		key = oprId;
		canKey = new StringCacheId(new StringBuffer(toString()).append(".").append(key.toString()).toString());
	}

	public int getStorageScope()
	{
		return 1;
	}

	public CacheId getScopeKey()
	{
		return key;
	}

	public CacheId getCanonicalKey()
	{
		return canKey;
	}

	// for a UserStorageScope all obj are scoped to a user
	public boolean isPersonalized(OprScopeId oprId)
	{
		return true;
	}

	/**
	 * Does nothing, because objects in this scope already belong to one user.
	 */
	public void personalize(OprScopeId oprId)
	{
	}

	public String toString()
	{
		return SCOPE_IDENTIFIER;
	}

}
