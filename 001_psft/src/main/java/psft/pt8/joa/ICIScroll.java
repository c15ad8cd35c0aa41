package psft.pt8.joa;

/**
 * Rows of one collection of a component interface. Indexes are shifted by the session's index
 * offset.
 */
public interface ICIScroll extends IObject
{
	public long getCount() throws JOAException;
	public IObject item(long index) throws JOAException;
	public IObject insertItem(long index) throws JOAException;
	public boolean deleteItem(long index) throws JOAException;
	public IObject currentItem() throws JOAException;
	public long currentItemNum() throws JOAException;
	public IObject getEffectiveItem(String sEffDate, long nSeq) throws JOAException;
	public long getEffectiveItemNum(String sEffDate, long nSeq) throws JOAException;
}
