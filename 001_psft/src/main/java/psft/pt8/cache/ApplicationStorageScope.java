package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.IntegerCacheId;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;

public class ApplicationStorageScope extends CompositeStorageScope
{	
	public static final String SCOPE_IDENTIFIER = "CACHESCOPE.APPLICATION";
	private CacheId key = new IntegerCacheId(0);
	/**
	 * Built from toString() and key during field initialization, so key must stay declared above
	 * this line.
	 */
	private StringCacheId canKey = new StringCacheId(new StringBuffer(toString()).append(".").append(key.toString()).toString());



	/**
	 * Application scope is number 0; personalize passes the same number to the parent.
	 */
	public int getStorageScope()
	{
		return 0;
	}

	public CacheId getCanonicalKey()
	{
		return canKey;
	}

	public CacheId getScopeKey()
	{
		return key;
	}

	/**
	 Specialized method to personalize ApplicationScope uniquelly with OprId. 
	 Use this method when we want ApplicationScope to have increased scope of OprId
	 */
	public void personalize(OprScopeId oprId)
	{
		// Uses 0 to match getStorageScope, so the OprId widens this scope and no other.
		super.personalize(0,oprId);
	}
	
	public String toString()
	{
		return SCOPE_IDENTIFIER;
	}


}
