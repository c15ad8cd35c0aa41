package psft.pt8.joa;

/**
 * One row of a collection; its properties are also reached through getProperty/setProperty.
 */
public interface ICIRow extends IObject
{
	public long getItemNum() throws JOAException;
	public Object getPropertyByName(String name) throws JOAException;
	public long setPropertyByName(String name, Object value) throws JOAException;
	public IObject getPropertyInfoByName(String propertyName) throws JOAException;
}
