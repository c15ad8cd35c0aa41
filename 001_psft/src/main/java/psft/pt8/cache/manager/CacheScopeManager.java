package psft.pt8.cache.manager;

import java.io.Serializable;

/**
 * Scope bookkeeping attached to a cache store. A store's entries are split by scope into
 * sub-stores under the scopes' canonical keys, so the store itself carries no scope state.
 */
public class CacheScopeManager implements Serializable
{
	public CacheScopeManager()
	{
	}
}
