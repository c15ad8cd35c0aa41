package psft.pt8.util;

import java.io.Serializable;
import java.util.Vector;

/**
 * The status blocks of one user session: one per browser window (element), or the global blocks
 * PcmObjects, PcmGlobals and LangCd. Element numbers are handed out in increasing order; 0 is the
 * main window. Window blocks added with bExpires left unused longer than the status block timeout
 * are dropped.
 */
public class JBStatusBlockList implements Serializable
{
	private Vector m_blocks = new Vector();
	private int m_nNextElementNum = 1;
	// seconds; 0 keeps blocks for the whole session
	private int m_nStatusBlockTimeout = 0;

	public JBStatusBlockList()
	{
	}

	/**
	 * Adds a block for target with the next free element number.
	 */
	public synchronized void addJBStatusBlock(String target, int stateNum, int maxSavedState, boolean bExpires, PortalInfo portalInfo)
	{
		addJBStatusBlock(target, stateNum, maxSavedState, bExpires, portalInfo, null, m_nNextElementNum);
	}

	/**
	 * Adds a block for the element, with the state blob stateNum current for the IC type. A block
	 * already held for the element is replaced.
	 */
	public synchronized void addJBStatusBlock(String target, int stateNum, int maxSavedState, boolean bExpires,
			PortalInfo portalInfo, String icType, int elementNum)
	{
		removeExpired();
		JBStatusBlock old = findByElement(elementNum);
		if (old != null)
			m_blocks.remove(old);
		JBStatusBlock block = new JBStatusBlock(elementNum, target, maxSavedState, portalInfo);
		block.setExpires(bExpires);
		block.addJBStateBlob(stateNum, icType);
		m_blocks.add(block);
		if (elementNum >= m_nNextElementNum)
			m_nNextElementNum = elementNum + 1;
	}

	/**
	 * @return the block with this target name, or null
	 */
	public synchronized JBStatusBlock getStatusBlock(String target)
	{
		removeExpired();
		for (int i = 0; i < m_blocks.size(); i++)
		{
			JBStatusBlock block = (JBStatusBlock) m_blocks.get(i);
			if (target != null && target.equals(block.getTarget()))
			{
				block.touch();
				return block;
			}
		}
		return null;
	}

	/**
	 * @return the block of this element, or null
	 */
	public synchronized JBStatusBlock getStatusBlock(int elementNum)
	{
		removeExpired();
		JBStatusBlock block = findByElement(elementNum);
		if (block != null)
			block.touch();
		return block;
	}

	/**
	 * Finds the block for a window: the element number must match unless it is -1, the target
	 * unless it is empty, and the portal (name and host node) when both request and block have
	 * one.
	 */
	public synchronized JBStatusBlock getStatusBlock(String target, PortalInfo portalInfo, int elementNum)
	{
		removeExpired();
		for (int i = 0; i < m_blocks.size(); i++)
		{
			JBStatusBlock block = (JBStatusBlock) m_blocks.get(i);
			if (elementNum != -1 && block.getElementNum() != elementNum)
				continue;
			if (target != null && target.length() > 0 && !target.equals(block.getTarget()))
				continue;
			if (!samePortal(portalInfo, block.getPortalInfo()))
				continue;
			block.touch();
			return block;
		}
		return null;
	}

	/**
	 * As getStatusBlock(target, portalInfo, elementNum), for a block that already holds a state
	 * history of the IC type.
	 */
	public synchronized JBStatusBlock getStatusBlock(String target, PortalInfo portalInfo, int elementNum, String icType)
	{
		JBStatusBlock block = getStatusBlock(target, portalInfo, elementNum);
		if (block != null && !block.hasBlobList(icType))
			return null;
		return block;
	}

	public synchronized int getNextElementNum()
	{
		return m_nNextElementNum;
	}

	public synchronized void setNextElementNum(int num)
	{
		m_nNextElementNum = num;
	}

	/**
	 * @param seconds how long an unused window block is kept; 0 or less keeps it
	 */
	public synchronized void setStatusBlockTimeout(int seconds)
	{
		m_nStatusBlockTimeout = seconds;
	}

	private JBStatusBlock findByElement(int elementNum)
	{
		for (int i = 0; i < m_blocks.size(); i++)
		{
			JBStatusBlock block = (JBStatusBlock) m_blocks.get(i);
			if (block.getElementNum() == elementNum)
				return block;
		}
		return null;
	}

	private void removeExpired()
	{
		if (m_nStatusBlockTimeout <= 0)
			return;
		long now = System.currentTimeMillis();
		for (int i = m_blocks.size() - 1; i >= 0; i--)
		{
			if (((JBStatusBlock) m_blocks.get(i)).isExpired(m_nStatusBlockTimeout, now))
				m_blocks.remove(i);
		}
	}

	private static boolean samePortal(PortalInfo a, PortalInfo b)
	{
		if (a == null || b == null)
			return true;
		return equal(a.getPortalName(), b.getPortalName()) && equal(a.getPortalHostNode(), b.getPortalHostNode());
	}

	private static boolean equal(String a, String b)
	{
		return (a == null) ? b == null : a.equals(b);
	}
}
