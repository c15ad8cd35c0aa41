package psft.pt8.joa;

/**
 * Property descriptions of the children of one item (properties, keys or a nested collection).
 */
public interface ICIPropertyInfoCollection extends IObject
{
	public long getCount();
	public IObject item(long Index) throws JOAException;
	public IObject itemByName(String name) throws JOAException;
}
