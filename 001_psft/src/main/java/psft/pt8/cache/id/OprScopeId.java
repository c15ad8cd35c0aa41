package psft.pt8.cache.id;

/**
 * The operator (user) id a user storage scope and the user info cache are keyed by.
 */
public class OprScopeId extends StringCacheId
{
	public OprScopeId(String oprId)
	{
		super(oprId);
	}
}
