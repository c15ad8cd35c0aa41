package psft.pt8.cache.id;

/**
 * A cache id made of an integer, e.g. the application scope key 0 or a composite roles key.
 */
public class IntegerCacheId implements CacheId
{
	private final int value;

	public IntegerCacheId(int value)
	{
		this.value = value;
	}

	public String getId()
	{
		return String.valueOf(value);
	}

	public boolean equals(Object obj)
	{
		return (obj instanceof IntegerCacheId) && ((IntegerCacheId)obj).value == value;
	}

	public int hashCode()
	{
		return value;
	}

	public String toString()
	{
		return getId();
	}
}
