package psft.pt8.joa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Values kept both in insertion order (by position) and by name. Names match case-insensitively,
 * like every other name lookup of this package. Adding a name that is already present replaces
 * the value by name and keeps both positions.
 */
class ListMap
{
	public void add(String sName, Object value)
	{
		m_listValues.add(value);
		m_listNames.add(sName);
		m_mapValues.put(sName.toUpperCase(), value);
	}

	public Object get(String sName)
	{
		if (sName == null)
			return null;
		return m_mapValues.get(sName.toUpperCase());
	}

	public Object get(int nIndex)
	{
		return m_listValues.get(nIndex);
	}

	public int size()
	{
		return m_listValues.size();
	}

	/**
	 * Values in the order they were added.
	 */
	public Iterator iterator()
	{
		return Collections.unmodifiableList(m_listValues).iterator();
	}

	/**
	 * Values ordered by name, ignoring case.
	 */
	public Iterator sortedIterator()
	{
		TreeMap mapSorted = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		for (int n = 0; n < m_listNames.size(); n++)
			mapSorted.put(m_listNames.get(n), m_listValues.get(n));
		return mapSorted.values().iterator();
	}

	private List m_listValues = new ArrayList();
	private List m_listNames = new ArrayList();
	private Map m_mapValues = new HashMap();
}
