/*
 * Wraps one cached value with its lifetime and usage data. A constructor records the birth time.
 * getObject returns the value and can count a hit, stamp the access time or restart the lifetime.
 * isStale and getTTL compare the clock against birth time plus age, and a negative age means the
 * entry never goes stale.
 */
package psft.pt8.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class Cache implements Serializable
{

	public static final int OPT_PERF = 0;
	public static final int OPT_MEM  = 1;
	/**
	 * Defaults to OPT_MEM; setOptMode rejects any value other than the two constants.
	 */
	int opt_mode = OPT_MEM ;

	long age;
	int hitCount;
	/**
	 * Transient, so writeObject stores the remaining lifetime explicitly and readObject restores
	 * it after the default fields.
	 */
	transient long ttl;
	Object obj;
	long timeOfBirth;
	long timeOfLastAccess;
	boolean persist = false;
	public HashMap properties = new HashMap();

	public Cache(Object obj, long age,boolean resetAgeOnAccess,boolean persist,int hitCount)
	{
		this.obj = obj;
		this.age = age;
		this.hitCount = hitCount;
		this.ttl = age;
		this.persist = persist;
		timeOfBirth = new Date().getTime();
	}

	public Cache(Object obj, long age,boolean resetAgeOnAccess,boolean persist)
	{
		this(obj,age,resetAgeOnAccess,persist,0);
	}

	public Cache(Object obj, long age)
	{
		this(obj,age,false,false,0);
	}

	public Cache(Object obj)
	{
		// Age -1 makes this entry never stale and gives it a negative TTL.
		this(obj,-1L);
	}

	public boolean isPersistent()
	{
		return persist;
	}

	public void setPersistence(boolean persist)
	{
		this.persist = persist;
	}

	public void setOptMode(int mode) throws IllegalArgumentException
	{
		if ( mode != OPT_PERF && mode != OPT_MEM )
		{
			throw new IllegalArgumentException("Mode can only be one of OPT_PERF or OPT_MEM");
		}

		this.opt_mode = mode;
	}

	public int getOptMode()
	{
		return this.opt_mode;
	}


	public boolean isStale()
	{	
		// age can be -ve when an entry is not meant to automaticaly purged.
		if (age < 0)
			return false;

		long currTime = (new Date()).getTime();
		// Strictly greater: with age 60000 ms, an entry born at 0 is still fresh at 60000 ms and
		// stale at 60001 ms.
		if ( (currTime - timeOfBirth) > age )
			return true;
		return false;
	}

	public long getTTL()
	{	
		// if entry is not meant to be purged,its ttl is -ve.
		if (age < 0)
			return age;
		long currTime = (new Date()).getTime();
		// Remaining milliseconds, negative once the entry has outlived its age; also kept in ttl
		// so serialization writes the current value.
		ttl = (age - (currTime - timeOfBirth)) ;//milliseconds
		return ttl;
	}

	public long getTTLInMinutes()
	{
		long ttl = getTTL();
		// Negative values, whether the never-expire age or an expired remainder, come back
		// unchanged in milliseconds.
		if (ttl < 0)
			return ttl;

		// Integer division truncates: 150000 ms left gives 2 minutes.
		return (new Long((ttl/(60*1000)))).intValue();
	}

	public void incrementHitCount(int amount)
	{
		hitCount = hitCount + amount;
	}

	public void setAccessTime(long timeOfLastAccess)
	{
		this.timeOfLastAccess = timeOfLastAccess;
	}

	public long getAge()
	{
		return age;
	}

	public int getHitCount()
	{
		return hitCount;
	}

	public Object getObject()
	{
		// Counts a hit and stamps the access time but keeps the birth time, so reading through
		// this does not extend the lifetime.
		return getObject(true, true,false);
	}

	public Object putObject(Object obj)
	{
		Object temp = this.obj;
		this.obj = obj;
		return temp;
	}

	public Object getObject(boolean shouldIncrementHitCount,boolean shouldUpdateAccessTime,boolean shouldResetAge)
	{
		if (shouldIncrementHitCount)
			incrementHitCount(1);


		if (shouldUpdateAccessTime)
			setAccessTime(System.currentTimeMillis()); 

		if (shouldResetAge) resetAge();

		if ( obj == null )
		{
		}
		return obj;
	}

	public void resetAge()
	{
		// Moving the birth time to now restarts the lifetime measured by isStale and getTTL.
		this.timeOfBirth = System.currentTimeMillis();// TODO GMT time??
	}

	public void removeCache()
	{
		obj = null;
		if (opt_mode == OPT_MEM)
		{
		}
	}

	public boolean isCached()
	{
		return (obj !=null);
	}

	// *******************************************************
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Write the default fields
		out.defaultWriteObject();

		// Serialize TTL
		out.writeLong(getTTL());
	}


	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
		{
			// Read the default fields
			in.defaultReadObject();

			// Read the serialized TTL
			ttl = in.readLong();
		}

	// *******************************************************
	public String toString()
	{
		// Goes through getObject, so each toString call also counts a hit and updates the access
		// time.
		Object obj = getObject();
		if (obj !=null)
		{
			return obj.toString();
		}
		return "CACHE.NULL";
	}

	// *******************************************************
	public Object clone()
	{
		Cache copy = new Cache(obj);
		copy.age = this.age;
		copy.hitCount = this.hitCount;
		copy.opt_mode = this.opt_mode;
		copy.persist = this.persist;
		// The copy shares this same properties map instance, so changes through either object are
		// seen by both.
		copy.properties = this.properties;
		copy.timeOfBirth = this.timeOfBirth;
		copy.timeOfLastAccess = this.timeOfLastAccess;
		copy.ttl = this.ttl;
		return copy;
	}
}
