package psft.pt8.joa;

/**
 * Collection of component interfaces returned by find. JOAObject dispatches by the methods this
 * interface declares itself, so every callable member is declared here.
 */
public interface ICICollection extends IObject
{
	public IObject first();
	public IObject next();
	public IObject item(long nIndex);
	public long getCount();
}
