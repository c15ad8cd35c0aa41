package psft.pt8.cache;

/**
 * Scope and time to live read from a PSCache-Control value.
 */
public class CacheSettings
{
	/**
	 * m_nInterval value of an entry that never goes stale.
	 */
	public static final long NEVER_STALE = -1000L;

	/**
	 * 0 application, 1 user, 2 role.
	 */
	public int m_nScope;

	/**
	 * Time to live in milliseconds; negative means never stale.
	 */
	public long m_nInterval;

	public CacheSettings(int nScope, long nInterval)
	{
		m_nScope = nScope;
		m_nInterval = nInterval;
	}

	public int getCacheScope()
	{
		return m_nScope;
	}
}
