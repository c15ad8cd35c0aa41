/*
 * Gives each prefixed string a small integer, counting from 1, and gives each distinct set of such
 * strings a second integer of its own, so that two tables holding the same key strings map to the
 * same number. A table's keys are trimmed and numbered through getUniqueKey, one BigInteger bit is
 * set per number, and that bit pattern is looked up in, or added to, the pattern table.
 * getAssignedKeysForUniqueKey goes the other way, finding every pattern integer whose pattern
 * includes a given string's bit. All state is static and shared by every subclass and prefix.
 */
package psft.pt8.cache;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public abstract class StrToUniqueKeyListManager {

	/**
	 * Next string integer; it starts at 1, so bit 0 is never set by a string, and it only advances
	 * inside the class-locked initAndGetNextKey.
	 */
	private static int currIndex = 1;
	/**
	 * Next pattern integer; it only advances while compKeyBIToIntMap is locked.
	 */
	private static int compKeyCounter = 1;

	protected static Hashtable strToKeyMap = new Hashtable(30); // map of str to key
	private static Hashtable compKeyBIToIntMap = new Hashtable(20);

	static
	{
		byte[] b = new byte[64];
		Arrays.fill(b, (byte) 0);
	}

	public static Integer getUniqueKey(String str, String prefix)
	{
		return getUniqueKey(str, prefix, true);
	}

	/**
	 * The lookup key is prefix plus str, for example "USER.PERSOPTION." and "X" give
	 * "USER.PERSOPTION.X". A null str returns null, and with create false an unknown string also
	 * returns null.
	 */
	public static Integer getUniqueKey(String str, String prefix, boolean create)
	{
		if (str == null)
		{
			return null;
		}
		String key = new StringBuffer(prefix).append(str).toString();
		Integer numKey = (Integer) strToKeyMap.get(key);
		if (numKey == null && create)
		{
			numKey = initAndGetNextKey(key);
		}
		return numKey;
	}

	/**
	 * The lookup is repeated under the class lock, so two threads that both missed the table
	 * receive the same integer and do not use up two.
	 */
	private static synchronized Integer initAndGetNextKey(String str)
	{
		Integer numKey = (Integer) strToKeyMap.get(str);
		if (numKey != null)
		{
			return numKey;
		}
		numKey = new Integer(currIndex);
		strToKeyMap.put(str, numKey);
		currIndex++;
		return numKey;
	}

	public static ArrayList getAssignedKeysForStrKey(String str, String prefix)
	{
		return getAssignedKeysForUniqueKey(getUniqueKey(str, prefix, false));
	}

	/**
	 * Returns the integer of every known pattern that has this string's bit set. For example, key
	 * 3 matches pattern 10 (bits 1 and 3). A null key gives null, and no match gives an empty
	 * list.
	 */
	public static ArrayList getAssignedKeysForUniqueKey(Integer key)
	{
		if (key == null)
		{
			return null;
		}
		// build an array as we loop thru
		ArrayList al = new ArrayList();
		// iterate over known compkeys
		synchronized (compKeyBIToIntMap)
		{
			Set keys = compKeyBIToIntMap.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext())
			{
				BigInteger compKey = (BigInteger) it.next();
				if (compKey != null && compKey.testBit(key.intValue()))
				{
					Integer assignedKey = (Integer) compKeyBIToIntMap.get(compKey);
					if (assignedKey == null)
					{
						// we shouldn't have come in here
						continue;
					}
					al.add(assignedKey);
				}
			}

		}
		return al;

	}

	/**
	 * Only the keys of map count; its values are ignored. For example, keys "A" and "B" numbered 1
	 * and 2 set bits 1 and 2, giving BigInteger 6, and any later table with the same trimmed keys
	 * in any order gets the same integer. A null map gives null.
	 */
	public static Integer getCompositeKey(Hashtable map, String prefix)
	{
		if (map == null)
		{
			return null;
		}
		BigInteger compKey = null;
		// Holding the map's own lock keeps other synchronized Hashtable calls from changing it
		// during the iteration.
		synchronized (map)
		{
			Set keys = map.keySet();
			Iterator it = keys.iterator();
			ArrayList list = new ArrayList(map.size());
			while (it.hasNext())
			{
				String key = (String) it.next();
				if (key == null)
				{
					// we shouldn't have come in here
					continue;
				}
				Integer numKey = getUniqueKey(key.trim(), prefix);
				// each unique key sets its own bit in the composite key
				if (compKey == null)
				{
					// The all-zero array gives BigInteger zero as the starting value; numKey is at
					// least 1, so the array is never empty.
					byte[] b = new byte[numKey.intValue()];
					Arrays.fill(b, (byte) 0);
					compKey = new BigInteger(b);
				}
				compKey = compKey.setBit(numKey.intValue());
			}

		}
		// an empty table (a user with no roles) sets no bit and gets a key of its own
		if (compKey == null)
			compKey = BigInteger.ZERO;
		Integer intKey;
		// The lookup and the insert share one lock, so one bit pattern never gets two integers.
		synchronized (compKeyBIToIntMap)
		{
			intKey = (Integer) compKeyBIToIntMap.get(compKey);
			if (intKey == null)
			{
				intKey = new Integer(compKeyCounter);
				compKeyBIToIntMap.put(compKey, intKey);
				compKeyCounter++;
			}
		}
		return intKey;
	}

	public static StringBuffer toHTML()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<h2>Map(&ltString&gt,&ltUniqueKey&gt):</h2><BR>").append(strToKeyMap.toString()).append("<BR>").append("<h2>Map(&ltCompositeKeyBigInteger&gt,&ltCompositeKeyCounter&gt):</h2><BR>").append(compKeyBIToIntMap.toString());
		return buf;
	}
}
