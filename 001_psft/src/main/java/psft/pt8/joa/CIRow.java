/*
 * Models one row of a scroll in an in-memory tree where scrolls hold rows and each row holds child
 * scrolls plus a positional list of property values. Reads resolve a name against the parent
 * scroll's item and return either the matching child scroll (for a collection item) or the stored
 * value at the item's index. Writes never touch the stored values; they are queued on the owning
 * CI as operation 0 with this row's context. Names that match no child item fall back to
 * JOAObject's own property handling.
 */
package psft.pt8.joa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class CIRow
	extends JOAObject
	implements ICIRow, Serializable
{
	CIScroll			m_scrollParent;
	/**
	 * Child scrolls in insertion order; getChildScroll(int) indexes this list by position, not by
	 * scroll number.
	 */
	List 				m_listScrolls		= new ArrayList();
	public List 		m_listProps		= new ArrayList();
	int 				m_nRowNum;
	
	public CIRow(CIScroll scrollParent, int nRowNum) {
		super(scrollParent.getSession().getDecorateObjects(), "CompIntfc", "", ICIRow.class);
		
		m_scrollParent 	= scrollParent;
		m_nRowNum = nRowNum;
		
	}
	public CIScroll getParent() 
		{ return m_scrollParent; }
		
	public CIScroll getChildScroll(int nIndex) {
		return (CIScroll)m_listScrolls.get(nIndex);
	}
	public CIScroll getChildScroll(String sName) {
		for (int i=0; i < m_listScrolls.size(); i++) {
			CIScroll scrollTmp = (CIScroll)m_listScrolls.get(i);
			// Exact, case-sensitive match on the item's m_sBcItemName; the first match wins,
			// otherwise null.
			if (scrollTmp.m_itemThis.m_sBcItemName.compareTo(sName) == 0)
				return scrollTmp;
		}
		return null;
	}
	public CIScroll addChildScroll(int nIndex, CIItem itemChild) {
		// An existing scroll with the same scroll number is reused, so repeated calls add no
		// duplicates.
		CIScroll scroll = getExistingScroll(nIndex);
		if(scroll == null)
		{
			scroll = new CIScroll(m_scrollParent.getCI(), itemChild, this, nIndex);
			m_listScrolls.add(scroll);
		}
		return scroll;
	}
	
	public int getScrollCount() 
		{ return m_listScrolls.size(); }
	public Object getPropertyValue(int nIndex) 
		{ return m_listProps.get(nIndex); }
	public void setProperty(int nIndex, Object value) {
		m_listProps.set(nIndex, value);
	}
	public void addProperty(int nIndex, Object value) {
		// Pads with nulls so the value lands at position nIndex, e.g. size 1 and nIndex 3 adds two
		// nulls and stores the value at index 3; if the list already has nIndex or more entries,
		// the value is simply appended.
		while (m_listProps.size() < nIndex) 
			m_listProps.add(null);
		m_listProps.add(value);
	}
	public int getPropertyCount() 
		{ return m_listProps.size(); }
	public CIItem getItem() 
		{ return m_scrollParent.getItem(); }
	public void setItem(CIItem itemParent) {

		// Pairs the n-th child scroll with the n-th child item of itemParent, so list order must
		// match item order.
		for (int n = 0; n < m_listScrolls.size(); ++n) {
			CIScroll scroll = (CIScroll)m_listScrolls.get(n);
			scroll.setItem(itemParent.getChildItem(n));
		}
	}
	
	public long getItemNum() throws JOAException {
		return m_nRowNum;
	}

	public Object getPropertyByName(String name) throws JOAException 
		{ return getProperty(name); }
	/**
	 * The result is always 0; the write is only queued.
	 */
	public long setPropertyByName(String name, Object value) throws JOAException { 
	    setProperty(name, value);
	    return 0;
	}
	public IObject getPropertyInfoByName(String propertyName) throws JOAException 
	{
		CIItem itemProp = getItem().findChildItem(propertyName);

		if (itemProp == null)
			throw new JOAUnknownMethodException("Unknown property " + getClassName() + "." + propertyName);
		
		return new CIPropertyInfo(getSession(),m_scrollParent.getCI(), itemProp);
	}
	public String getClassName() 
		{ return m_scrollParent.getCI().getClassName() + CIItem.modernizeName(getItem().getClassName().toUpperCase(), true);  }


	public Object getProperty(String sName) throws JOAException 
	{
	    // Reads flush the CI first, while setProperty only queues, so a queued write followed by a
	    // read passes through flush.
	    m_scrollParent.getCI().flush();

		CIItem itemProp = getItem().findChildItem(sName);
		if (itemProp == null)
			return super.getProperty(sName);

		if (itemProp.isCollection()) 
			return getSession().decorate(getChildScroll(sName));

		// The item's index selects the slot in m_listProps filled by addProperty.
		return getSession().decorate(getPropertyValue(itemProp.getIndex()));
	}
	public void setProperty(String sName, Object newValue) throws JOAException 
	{
		CIItem itemProp = getItem().findChildItem(sName);
		if (itemProp == null) {
			super.setProperty(sName, newValue);
			return;
		}

		// access 2 marks a read-only property
		if (itemProp.m_eAccess == 2) {
			String[] sParams = {sName};
			throw new JOAException(getSession(), 1, 56, "Property is read-only " + sName, sParams);
		}

		// Queued as operation 0 with a new context for this row; m_listProps is not updated here.
		m_scrollParent.getCI().addQueuedOp(0, getContext(), itemProp.m_sLabelName, itemProp.m_sRecName, itemProp.m_sFieldName, newValue);
	}
	public CIContext getContext() 
		{ return new CIContext(this); }
	public String getErrorPath() {

		if (getItem().m_sLabelName.compareToIgnoreCase("properties") == 0)
		{
			return m_scrollParent.getErrorPath();
		}
		else
		{
			// The row number is shown 1-based, e.g. label X at m_nRowNum 2 gives
			// "parentPath.X(3)"; a "properties" label adds no segment.
			return m_scrollParent.getErrorPath() + "." + getItem().m_sLabelName + "(" + (m_nRowNum + 1) + ")";
		}
	}

	private CIRow() { super(false, null, null, null); }

	public Session getSession() {
		return m_scrollParent.getCI().getSession();	
		
	}
	/**
	 * Linear search by m_nScrollNumber; returns null when there are no scrolls or none matches.
	 */
	private CIScroll getExistingScroll(int nIndex)
	{
		if ( getScrollCount() == 0 )
			return null;
		for(int i = 0; i < getScrollCount(); i++)
		{
			CIScroll ciScrollWrk = (CIScroll)m_listScrolls.get(i);
			if ( ciScrollWrk.m_nScrollNumber == nIndex )
				return ciScrollWrk;
		} 
		return null;
	}
}
