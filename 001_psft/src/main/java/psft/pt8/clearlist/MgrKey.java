package psft.pt8.clearlist;

/**
 * Key of a cached object of any manager type.
 */
public class MgrKey implements IMgrKey
{
	protected final int m_nMgrType;
	protected final String m_sKey;

	public MgrKey(int mgrType, String key)
	{
		m_nMgrType = mgrType;
		m_sKey = key;
	}

	public int getMgrType() { return m_nMgrType; }

	public String getKey() { return m_sKey; }
}
