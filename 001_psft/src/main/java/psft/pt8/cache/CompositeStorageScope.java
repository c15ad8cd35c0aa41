package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.OprScopeId;

/** Composite cache scope that can be personalized per operator. 
	A cached entity is uniquely identified by its scope. 
*/
public abstract class CompositeStorageScope implements StorageScope
{
	ScopeInfo sInfo;
	abstract public int getStorageScope();
	abstract public CacheId getScopeKey();
	abstract public CacheId getCanonicalKey();
	/**
	 * A scope that was never personalized reports false for every operator.
	 */
	public boolean isPersonalized(OprScopeId oprId)
	{
		if (sInfo == null)
			return false;
		// oprId must not be null once this scope has been personalized.
		return sInfo.isPersonalized(oprId.getId());
	}

	/** Set the general scope to the input and personalize for operator. 
		@param generalScope UserRole or Application or ...
		@param oprId Operator Id
	*/
	public void personalize(int generalScope, OprScopeId oprId)
	{
		// The general scope is fixed by the first call. personalize(A, x) followed by
		// personalize(B, y) keeps A and only adds y.
		if (sInfo == null)
			sInfo = new ScopeInfo(generalScope);
		sInfo.personalize(oprId.getId());

		return;
	}

	abstract public void personalize(OprScopeId oprId);
}
