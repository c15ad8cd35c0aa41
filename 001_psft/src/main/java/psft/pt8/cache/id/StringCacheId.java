package psft.pt8.cache.id;

/**
 * A cache id made of a plain string. Two ids are equal when they are of the same class and
 * hold the same string, so ids of different kinds never collide in one store.
 */
public class StringCacheId implements CacheId
{
	protected String id;

	public StringCacheId(String id)
	{
		this.id = (id == null) ? "" : id;
	}

	public String getId()
	{
		return id;
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		return id.equals(((StringCacheId)obj).id);
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	public String toString()
	{
		return id;
	}
}
