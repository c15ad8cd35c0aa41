package psft.pt8.clearlist;

/**
 * Key of a cached URL definition (manager type 53), named by its URL id.
 */
public class MgrKeyURL extends MgrKey
{
	public static final int MGR_URL = 53;

	public MgrKeyURL(String urlId)
	{
		super(MGR_URL, urlId);
	}

	public String getURLID()
	{
		return m_sKey;
	}
}
