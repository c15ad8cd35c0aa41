package psft.pt8.util;

/**
 * A name/value pair.
 */
public interface Entry
{
	public String getName();

	public String getValue();

	public void set(String name, String value);
}
