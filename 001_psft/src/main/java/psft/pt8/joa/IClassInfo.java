package psft.pt8.joa;

/**
 * Class of a namespace with its properties and methods. Positional indexes are shifted by the
 * session's index offset.
 */
public interface IClassInfo
{
	public String getName();
	public int getPropertyCount();
	public IPropertyInfo getProperty(int nIndex);
	public IPropertyInfo getPropertyByName(String sName);
	public int getMethodCount();
	public IMethodInfo getMethod(int nIndex);
	public IMethodInfo getMethodByName(String sName);
}
