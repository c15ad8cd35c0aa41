package psft.pt8.joa;

/**
 * Late-bound view of every object of this package: properties and methods are reached by name.
 */
public interface IObject
{
	public String getClassName();
	public String getNamespaceName();
	public Object getProperty(String sName) throws JOAException;
	public void setProperty(String sName, Object newValue) throws JOAException;
	public Object invokeMethod(String sName, Object[] args) throws JOAException;
}
