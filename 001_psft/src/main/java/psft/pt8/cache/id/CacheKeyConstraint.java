package psft.pt8.cache.id;

import java.io.Serializable;

/**
 * A name/value pair that narrows a hierarchical key, e.g. url=<request key>.
 */
public class CacheKeyConstraint implements Serializable
{
	private final String name;
	private final String value;

	public CacheKeyConstraint(String name, String value)
	{
		this.name = name;
		this.value = (value == null) ? "" : value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String toString()
	{
		return new StringBuffer(name).append("=").append(value).toString();
	}
}
