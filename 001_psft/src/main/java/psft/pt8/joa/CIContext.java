package psft.pt8.joa;

import java.io.IOException;
import java.io.Serializable;

import psft.pt8.net.WriteStream;

/**
 * Path of a row (or scroll) in the data of a component interface. Level 0 is the top scroll;
 * every level n holds the scroll number and the row number inside that scroll. A scroll and its
 * rows share a level: the context of a scroll leaves slot [m_nLevel] of m_nRowNumber for the row
 * its caller fills in. For example, row 2 of scroll 1 under the top row is level 1 with scroll
 * numbers {0, 1} and row numbers {0, 2}.
 */
class CIContext implements Serializable
{
	/**
	 * The top row: level 0, scroll 0, row 0.
	 */
	public CIContext()
	{
		this(0);
	}

	public CIContext(CIScroll scroll)
	{
		this(levelOf(scroll));
		fill(scroll, m_nLevel);
	}

	public CIContext(CIRow row)
	{
		this(row.getParent());
		m_nRowNumber[m_nLevel] = row.m_nRowNum;
	}

	public CIContext(CIContext context)
	{
		m_nLevel = context.m_nLevel;
		m_nScrollNumber = (int[])context.m_nScrollNumber.clone();
		m_nRowNumber = (int[])context.m_nRowNumber.clone();
	}

	private CIContext(int nLevel)
	{
		m_nLevel = nLevel;
		m_nScrollNumber = new int[nLevel + 1];
		m_nRowNumber = new int[nLevel + 1];
	}

	private static int levelOf(CIScroll scroll)
	{
		int nLevel = 0;
		for (CIRow row = scroll.getParent(); row != null; row = row.getParent().getParent())
			nLevel++;
		return nLevel;
	}

	private void fill(CIScroll scroll, int nLevel)
	{
		m_nScrollNumber[nLevel] = scroll.m_nScrollNumber;
		CIRow rowParent = scroll.getParent();
		if (rowParent != null) {
			m_nRowNumber[nLevel - 1] = rowParent.m_nRowNum;
			fill(rowParent.getParent(), nLevel - 1);
		}
	}

	/**
	 * Writes the level, then a scroll number and a row number for each level from 0 up to it.
	 */
	public void serialize(WriteStream stream) throws IOException
	{
		stream.putInt(m_nLevel);
		for (int n = 0; n <= m_nLevel; n++) {
			stream.putInt(m_nScrollNumber[n]);
			stream.putInt(m_nRowNumber[n]);
		}
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof CIContext))
			return false;
		CIContext other = (CIContext)o;
		if (other.m_nLevel != m_nLevel)
			return false;
		for (int n = 0; n <= m_nLevel; n++) {
			if (other.m_nScrollNumber[n] != m_nScrollNumber[n] || other.m_nRowNumber[n] != m_nRowNumber[n])
				return false;
		}
		return true;
	}

	public int hashCode()
	{
		int nHash = m_nLevel;
		for (int n = 0; n <= m_nLevel; n++)
			nHash = nHash * 31 + m_nScrollNumber[n] * 17 + m_nRowNumber[n];
		return nHash;
	}

	int m_nLevel;
	int[] m_nScrollNumber;
	int[] m_nRowNumber;
}
