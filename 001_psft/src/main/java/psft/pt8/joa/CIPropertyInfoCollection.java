package psft.pt8.joa;

/**
 * Collection of property descriptors for the child items of one CIItem; each call wraps a fresh
 * CIPropertyInfo rather than caching one.
 */
public class CIPropertyInfoCollection
	extends JOAObject
	implements ICIPropertyInfoCollection
{
	CIItem 		m_itemThis;
	CI			m_ciThis;
	Session		m_session;

	public CIPropertyInfoCollection(Session session, CI ciThis, CIItem itemThis) 
	{
		super(session.getDecorateObjects(), "CompIntfc", "CompIntfcPropertyInfoCollection", 
			ICIPropertyInfoCollection.class);

		m_session		= session;
		m_ciThis 		= ciThis;
		m_itemThis	= itemThis;

	
	}
	/**
	 * Returns the count of collection items.
	 */
	public long getCount() 
		{ return m_itemThis.getChildItemCount();  }
	
	/**
	 *  Returns the nth item of the collection.
	 *  for collection objects only.
	 * 
	 */
	public IObject item(long Index) throws JOAException {

		// The caller's index is shifted by the session's index offset before lookup, so callers
		// use the session's numbering; the shifted value is then cast to int.
		Index += m_session.getIndexOffset();
		return new CIPropertyInfo(m_session, m_ciThis, m_itemThis.getChildItem((int)Index));

		
	}
	/**
	 *  Returns the item of the collection with the specified name.
	 *  for collection objects only.
	 * 
	 * @param  name   
	 */
	public IObject itemByName(String name) throws JOAException {

		return new CIPropertyInfo(m_session, m_ciThis, m_itemThis.findChildItem(name));

	}
}
