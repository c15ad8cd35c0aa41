package psft.pt8.joa;

/**
 * Property of a class in a namespace.
 */
public interface IPropertyInfo
{
	public String getName();
	public TypeTag getType();
	public boolean getIsReadOnly();
}
