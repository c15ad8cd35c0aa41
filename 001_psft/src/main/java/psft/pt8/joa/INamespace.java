package psft.pt8.joa;

/**
 * Named set of classes described by the server.
 */
public interface INamespace
{
	public Session getSession();
	public String getName();
	public int getClassCount();
	public IClassInfo getClassInfo(int nIndex);
	public IClassInfo getClassInfoByName(String sName);
}
