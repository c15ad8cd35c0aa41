/*
 * Holds the rows of one collection item of a CI, stored by position in a list. Public Item,
 * InsertItem and DeleteItem add the session index offset and bounds-check before acting;
 * InsertItem and DeleteItem queue operations 1 and 2 on the CI, and InsertItem may also add the
 * row locally together with its child scrolls. Current-row, effective-dated and key lookups send
 * CISvc requests carrying this scroll's context. getValue walks down the tree from row 0 along a
 * context's scroll and row numbers.
 */
package psft.pt8.joa;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CIScroll
	extends JOAObject
	implements ICIScroll, Serializable
{
	/**
	 * Not serialized; setItem reassigns it here and recursively through each row's child scrolls.
	 */
	transient CIItem 		m_itemThis;
	boolean 			m_bEffDated;
	List 				m_listRows 	= new ArrayList();
	CI 					m_ciThis;
	CIRow 				m_rowParent;
	int 				m_nScrollNumber;
	
	public CIScroll(
		CI ciThis, 
		CIItem itemThis, 
		CIRow rowParent,
		int nScrollNumber)
	{
		super(ciThis.getSession().getDecorateObjects(), "CompIntfc", "", ICIScroll.class);
		
		m_ciThis 				= ciThis;
		m_itemThis 			= itemThis;
		m_rowParent 			= rowParent;
		m_nScrollNumber			= nScrollNumber;
		
	}
			
	public CIRow getRow(int nRow) throws JOAException {
		return (CIRow)m_listRows.get(nRow);
	}
	public CIRow addRow(int nRow, CIItem item) {

		// Fills gaps with rows numbered by position so row n sits at index n, e.g. size 1 and nRow
		// 3 adds rows 1 and 2, then 3; if nRow is below the size, the new row is appended and its
		// number won't match its index.
		for (int n = m_listRows.size(); n < nRow; ++n) 
			m_listRows.add(new CIRow(this, n));

		CIRow row = new CIRow(this, nRow);
		m_listRows.add(row);
		
		return row;
	}
	public void deleteRow(int nRow) {
		// Removing by position shifts later rows down while their stored row numbers stay
		// unchanged.
		m_listRows.remove(nRow);
	}
	public int getRowCount() 
		{ return m_listRows.size(); }
	public boolean isEffDated() 
		{ return m_bEffDated; }
	public void setEffDated(boolean bEffDated) {
		m_bEffDated = bEffDated;
	}
	public Object getValue(CIItem item, CIContext ctxContext, int nInstNum) throws JOAException 
	{
		CIScroll scroll = this;
		CIRow row = scroll.getRow(0);
		// Descends m_nLevel levels, at each choosing the child scroll by list position
		// m_nScrollNumber[n] and then its row m_nRowNumber[n].
		for (int n = 0; n < ctxContext.m_nLevel; ++n) {
			scroll = row.getChildScroll(ctxContext.m_nScrollNumber[n]);
			row = scroll.getRow(ctxContext.m_nRowNumber[n]);
		}
		return row.getPropertyValue(nInstNum);
	}
	public CIItem getItem() 
		{ return m_itemThis; }
	public void setItem(CIItem itemThis) {

		m_itemThis = itemThis;

		for (int n = 0; n < m_listRows.size(); ++n)  {
			CIRow row = (CIRow)m_listRows.get(n);
			row.setItem(itemThis);
		}
	}

	public long getCount() throws JOAException
		{ return getRowCount();  }
		
		
	public IObject item(long index) throws JOAException { 
		index += m_ciThis.getSession().getIndexOffset();
		try
		{
			checkBounds(index, getErrorPath() + ".Item");
		}
		catch(JOAException joae)
		{
			// An out-of-range index yields null instead of an exception.
			return null;
		}
		return getRow((int)index); 
	}
	
	public IObject insertItem(long index) throws JOAException 
	{
		index += m_ciThis.getSession().getIndexOffset();
		try
		{
			checkBounds(index, getErrorPath() + ".InsertItem");
		}
		catch(JOAException joae)
		{
			//  Get context to prior row
			CIContext ctxPreviousRow = new CIContext(getContext());
			// An out-of-range insert is still allowed when the CI already has a queued insert
			// (operation 1) for row index+1 at this level; otherwise null is returned.
			ctxPreviousRow.m_nRowNumber[ctxPreviousRow.m_nLevel] = (int)index + 1;
			if(!m_ciThis.findQueuedOpRowReference(1, ctxPreviousRow))
				return null;
		}

		//  Queue insert row
		CIContext ctx = new CIContext(getContext());
		ctx.m_nRowNumber[ctx.m_nLevel] = (int)index;
		m_ciThis.addQueuedOp(1, ctx, null, null, null, null);
		
		//  Add row to object model
		if (!m_bEffDated)
			index += 1;
			
		if (index < getRowCount())
			return getRow((int)index);

		CIRow row = addRow((int)index, m_itemThis);

		Iterator iterAllItems = m_itemThis.getChildItemIterator(false);
		initChildScrolls(row, m_itemThis, iterAllItems);
		return row;
	}
	
	private void initChildScrolls(CIRow rowParent, CIItem itemParent, Iterator iterItems)
	{		
		//  Initialize child Scrolls of row
		for(int i = 0; i < m_itemThis.getChildItemCount(); i++)
		{
			// Iterates m_itemThis's child count, pulling the next child from the iterator and
			// skipping nulls; collection children get a scroll, plus a dummy row 0 initialised
			// recursively when the CI's m_bGetDummyRows is set.
			CIItem itemChild = m_itemThis.getNextChildItem(iterItems);
			if(itemChild == null)
				continue;
			
			if(itemChild.isCollection())
			{
				CIScroll scrollChild = rowParent.addChildScroll(itemChild.m_nScrollNumber, itemChild);
					
				if(m_ciThis.m_bGetDummyRows)
				{
					//  Add dummy row
					CIRow rowChild = scrollChild.addRow(0, scrollChild.m_itemThis);	
					Iterator iterAllItemsChild = scrollChild.m_itemThis.getChildItemIterator(false);
					scrollChild.initChildScrolls(rowChild, itemParent, iterAllItemsChild);
				}
			}
		}
	}

	public boolean deleteItem(long index) throws JOAException 
	{
		index += m_ciThis.getSession().getIndexOffset();
		try
		{
			checkBounds(index, getErrorPath() + ".DeleteItem");
		}
		catch(JOAException joae)
		{
			return false;
		}

		// Only queues operation 2; the row stays in m_listRows.
		CIContext ctx = getRow((int)index).getContext();
		m_ciThis.addQueuedOp(2, ctx, null, null, null, null);
		
		return true;
	}

	public IObject currentItem() throws JOAException {
		long currentNum = currentItemNum();
		
		return item(currentNum);
	}
	public long currentItemNum() throws JOAException {
		try {
			CISvc svc = new CISvc(m_ciThis.getSession(), m_ciThis);
			// Subtracting the offset undoes the offset that item() adds, so the result can be
			// passed straight back to item().
			long lRowNum = svc.getCurrentItemNum(getContext()) - m_ciThis.getSession().getIndexOffset();
			return lRowNum;
		}
		catch (IOException ioe) {
			throw new JOAException("Exception in getCurrentItemNum: " + ioe.getMessage());
		}
	}
	
	public IObject getEffectiveItem(String s,long i) throws JOAException { 
		// Same offset reversal as currentItemNum before the item() lookup.
		long lRowNum = getEffectiveItemNum(s, i) - m_ciThis.getSession().getIndexOffset();
		return item(lRowNum);
	}
	
	public long getEffectiveItemNum(String s,long i) throws JOAException {
		
		try {
			CISvc svcInst = new CISvc(m_ciThis.getSession(), m_ciThis);
			long lRowNum = svcInst.getEffectiveItemNum(getContext(), s, (int)i);
			return lRowNum;
		} catch (IOException ioe) {
			throw new JOAException("Exception in getEffectiveItemNum: " + ioe.getMessage());
		}
	}
	
	public String getClassName() 
		{ return m_ciThis.getClassName() + CIItem.modernizeName(m_itemThis.getClassName().toUpperCase(), true) + "Collection"; }


	public Object invokeMethod(String sName, Object[] aArgs) throws JOAException {

		if (sName.compareToIgnoreCase("itemByKeys") == 0) {
			try {
				CISvc svc= new CISvc(m_ciThis.getSession(), m_ciThis);
				int nItem = svc.getItemNumByKeys(getContext(), aArgs);
				// The service's number indexes m_listRows directly, with no index offset applied.
				return getSession().decorate(m_listRows.get(nItem));
			} catch (IOException ioe) {
				throw new JOAException("Exception in itemByKeys:\n" + ioe.getMessage());
			}
		}

		return super.invokeMethod(sName, aArgs);
	}
	public CI getCI()
		{ return m_ciThis; }
	public CIRow getParent() 
		{ return m_rowParent;	}
	public Session getSession() 
		{ return getCI().getSession();	}
	public CIContext getContext() 
		{ return new CIContext(this); }
	public String getErrorPath() {

		String sPath = "";
		String sReturn = "";

		if (m_rowParent != null)
			sPath = m_rowParent.getErrorPath();

		// A "properties" label contributes nothing; e.g. parent path "A.B(1)" and label C give
		// "A.B(1).C", and an empty parent path gives "C".
		if (m_itemThis.m_sLabelName.compareToIgnoreCase("properties") != 0) {

			if (sPath.compareTo("") != 0) 
				sReturn = sPath + ".";
			sReturn = sReturn + m_itemThis.m_sLabelName;
		}
		return sReturn;
	} 

/* Private functions */

	private void checkBounds(long index, String ErrorPath) throws JOAException
	{
		// Failure raises JOAException with codes 91 and 54 and the caller's path as its parameter.
		if(index < 0 || index >= getRowCount())
		{
			String[] sParams = {ErrorPath};
			throw new JOAException(getSession(), 
				91, 
				54, 
				"Invalid item number " + index, 
				sParams);
		}
	}
	
	private CIScroll() {
		super(false,null,null,null);
	} 
}
