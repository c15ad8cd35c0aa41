package psft.pt8.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import psft.pt8.cache.CacheSettings;

/**
 * The state of one browser window (element) or one global block: a history of state blobs for
 * each IC type, the window's target name and the portal it is shown in. The long and short names
 * of an IC type ("ICPanel", "Panel", "c") share one history.
 */
public class JBStatusBlock implements Serializable
{
	private static final String DEFAULT_IC_TYPE = "c";

	private int m_nElementNum;
	private String m_sTarget;
	private int m_nMaxSavedState;
	private PortalInfo m_portalInfo;
	private boolean m_bHPPagelet = false;
	private String m_sPgltName = null;

	// IC type -> JBStateBlobList
	private HashMap m_blobLists = new HashMap();
	// IC type -> CacheSettings, kept only in memory
	private transient HashMap m_cacheSettings = null;

	// for the status block timeout of the list holding this block
	private boolean m_bExpires = false;
	private long m_lLastAccess = System.currentTimeMillis();

	public JBStatusBlock(int elementNum, String target, int maxSavedState, PortalInfo portalInfo)
	{
		m_nElementNum = elementNum;
		m_sTarget = target;
		m_nMaxSavedState = maxSavedState;
		m_portalInfo = portalInfo;
		if (portalInfo != null)
		{
			m_bHPPagelet = portalInfo.isHPPagelet();
			m_sPgltName = portalInfo.getPgltName();
		}
	}

	/**
	 * Folds the long names of an IC type into its short name. null and "" are the panel type.
	 */
	static String getICTypeKey(String icType)
	{
		if (icType == null || icType.length() == 0)
			return DEFAULT_IC_TYPE;
		String t = icType.toLowerCase();
		if (t.startsWith("ic"))
			t = t.substring(2);
		if (t.equals("panel") || t.equals("c"))
			return "c";
		if (t.equals("script") || t.equals("s"))
			return "s";
		if (t.equals("query") || t.equals("q"))
			return "q";
		if (t.equals("nav") || t.equals("n"))
			return "n";
		if (t.equals("worklist") || t.equals("w"))
			return "w";
		if (t.equals("lifeevent") || t.equals("l"))
			return "l";
		if (t.equals("tree") || t.equals("tr"))
			return "tr";
		return icType.toLowerCase();
	}

	public int getElementNum()
	{
		return m_nElementNum;
	}

	public String getTarget()
	{
		return m_sTarget;
	}

	public PortalInfo getPortalInfo()
	{
		return m_portalInfo;
	}

	public String getPortalName()
	{
		return (m_portalInfo == null) ? null : m_portalInfo.getPortalName();
	}

	public String getPortalServletURI()
	{
		return (m_portalInfo == null) ? null : m_portalInfo.getPortalServletURI();
	}

	public String getPgltName()
	{
		return m_sPgltName;
	}

	public void setPgltName(String pgltName)
	{
		m_sPgltName = pgltName;
		if (m_portalInfo != null)
			m_portalInfo.setPgltName(pgltName);
	}

	public void setHPPagelet(boolean bHPPagelet)
	{
		m_bHPPagelet = bHPPagelet;
		if (m_portalInfo != null)
			m_portalInfo.setHPPagelet(bHPPagelet);
	}

	/**
	 * True when the block shows a home page pagelet, so the home page is to be refreshed.
	 */
	public boolean refreshHPPagelet()
	{
		return m_bHPPagelet;
	}

	/**
	 * True when the block shows a pagelet that is not on the home page.
	 */
	public boolean refreshPagelet()
	{
		return m_sPgltName != null && !m_bHPPagelet;
	}

	/**
	 * The state history of an IC type; an empty one (holding state 1) is made on first use.
	 */
	public synchronized JBStateBlobList getBlobList(String icType)
	{
		String key = getICTypeKey(icType);
		JBStateBlobList list = (JBStateBlobList) m_blobLists.get(key);
		if (list == null)
		{
			list = new JBStateBlobList(m_nMaxSavedState);
			m_blobLists.put(key, list);
		}
		return list;
	}

	synchronized boolean hasBlobList(String icType)
	{
		return m_blobLists.containsKey(getICTypeKey(icType));
	}

	/**
	 * After a user switch only the current state of each history is kept.
	 */
	public synchronized void resetBlobList()
	{
		Iterator it = m_blobLists.values().iterator();
		while (it.hasNext())
		{
			JBStateBlobList list = (JBStateBlobList) it.next();
			JBStateBlob curr = list.getCurrStateBlob();
			if (curr == null)
				continue;
			list.clearBackStates(curr.getstateNum());
			list.clearForwardStates(curr.getstateNum());
		}
	}

	public JBStateBlob getCurrStateBlob(String icType)
	{
		return getBlobList(icType).getCurrStateBlob();
	}

	public JBStateBlob getStateBlob(int stateNum, String icType)
	{
		return getBlobList(icType).getStateBlob(stateNum);
	}

	public JBStateBlob getStateBlob(int stateNum)
	{
		return getStateBlob(stateNum, DEFAULT_IC_TYPE);
	}

	public boolean setCurrStateBlob(JBStateBlob blob, String icType)
	{
		return getBlobList(icType).setCurrStateBlob(blob);
	}

	public boolean addJBStateBlob(int stateNum, String icType)
	{
		return getBlobList(icType).addJBStateBlob(stateNum, icType);
	}

	public boolean clearBackStates(int firstSavedStateNum, String icType)
	{
		return getBlobList(icType).clearBackStates(firstSavedStateNum);
	}

	public void setSavedPageStateNum(int stateNum, String icType)
	{
		getBlobList(icType).setSavedPageStateNum(stateNum);
	}

	public void setLatestClonedStateNum(int stateNum, String icType)
	{
		getBlobList(icType).setLatestClonedStateNum(stateNum);
	}

	public synchronized void storeCacheSettings(CacheSettings settings, String icType)
	{
		if (m_cacheSettings == null)
			m_cacheSettings = new HashMap();
		m_cacheSettings.put(getICTypeKey(icType), settings);
	}

	public synchronized CacheSettings getCacheSettings(String icType)
	{
		return (m_cacheSettings == null) ? null : (CacheSettings) m_cacheSettings.get(getICTypeKey(icType));
	}

	void setExpires(boolean bExpires)
	{
		m_bExpires = bExpires;
	}

	void touch()
	{
		m_lLastAccess = System.currentTimeMillis();
	}

	/**
	 * @param timeoutSec seconds a block may stay unused; 0 or less means never
	 */
	boolean isExpired(int timeoutSec, long now)
	{
		return m_bExpires && timeoutSec > 0 && (now - m_lLastAccess) > timeoutSec * 1000L;
	}
}
