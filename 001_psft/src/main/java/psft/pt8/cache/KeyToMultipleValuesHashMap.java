/*
 * A Hashtable in which each key holds an ArrayList of values. put appends to that list, first
 * wrapping any earlier non-list value, skips an equal value when uniqueness is asked, and returns
 * the list itself.
 */
package psft.pt8.cache;

import java.util.ArrayList;
import java.util.Hashtable;

public class KeyToMultipleValuesHashMap extends Hashtable
{
	public synchronized Object put(Object key, Object value, boolean ensureUniquenessOfValue)
	{
		Object list = super.get(key);
		
		if (list==null) list = new ArrayList();
		else if (!(list instanceof ArrayList))
		{
			ArrayList l = new ArrayList();
			l.add(list);
			list=l;
		}
		ArrayList s = (ArrayList) list;
		super.put(key, s);

		if (ensureUniquenessOfValue && s.contains(value)) return s;
		
		s.add(value);
		return s;

	}

	public synchronized Object put(Object key, Object value)
	{
		return this.put(key, value, false);		
	}
	
	/**
	 * Replaces the whole list for the key and returns whatever was stored before.
	 */
	public Object putList(Object key, ArrayList list)
	{
		return super.put(key, list);
	}
	
	
}
