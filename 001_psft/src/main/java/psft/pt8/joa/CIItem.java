/*
 * Node in a component interface's item tree. Any node with a child ListMap counts as a collection,
 * and leaves return null or defaults from the child lookups. initWrapperClassName walks the
 * children, links each back to its parent and numbers the leaves. modernizeName converts names to
 * mixed case.
 */
package psft.pt8.joa;

import java.util.Iterator;

abstract class CIItem {
    /**
     * Whether an item is a collection depends only on whether it has a child map.
     */
    public boolean isCollection() {
	return m_listmapItems != null;
    }
    public int getScrollNumber() {
	return m_nScrollNumber;
    }
    public CIItem findChildItem(String sName) {
	if (!isCollection())
	    return null;
	return (CIItem)m_listmapItems.get(sName);
    }
    /**
     * The child map must exist: call this only after isCollection() is true, or it throws
     * NullPointerException.
     */
    public int getChildItemCount() {
	return m_listmapItems.size();
    }
    public CIItem getChildItem(int nIndex) {
	return (CIItem)m_listmapItems.get(nIndex);
    }
    public Iterator getChildItemIterator(boolean bSorted) {
	if (!isCollection())
	    return null;
    	if (bSorted)
	    return m_listmapItems.sortedIterator();
	else
	    return m_listmapItems.iterator();
    }
    /**
     * Returns null when the iterator is exhausted, which ends the loop in initWrapperClassName.
     */
    public CIItem getNextChildItem(Iterator i) {
	if (!isCollection())
	    return null;
   	if (i.hasNext())
	    return (CIItem)i.next();
	else 
	    return null;
    }
    public CIItem getParent() {
	return m_itemParent;
    }	
    public int getOAType() {
	return 0;
    }
    public String getClassName() {
	return null;
    }
    public int getIndex() {
	return -1;
    }
    public void setIndex(int nIndex) {
    }
    /**
     * The parent link must be set before the child's own initWrapperClassName runs, because
     * subclasses read getParent() there. Only leaves consume indexes, so children leaf,
     * collection, leaf get indexes 0 and 1.
     */
    public void initWrapperClassName(Session session, String sCIClassName) throws JOAException{
	if (!isCollection())
	    return;
	int nIndex = 0;
	Iterator itemIterator = getChildItemIterator(false);
	for (CIItem i = getNextChildItem(itemIterator); i != null; i = getNextChildItem(itemIterator)) {
	    i.m_itemParent = this;
	    if (!i.isCollection()){
		i.setIndex(nIndex++);
	    }
	    i.initWrapperClassName(session, sCIClassName);
	}
    }
    /**
     * Names that are all uppercase or contain underscores are rebuilt: an underscore is dropped
     * and the next character is uppercased, and all other characters are lowercased. Tracing
     * "EMPL_IDCollection" with initial caps: the suffix is stripped, "EMPL_ID" becomes "EmplId",
     * and the suffix is added back. Other names only have their first letter changed. An empty
     * name counts as all uppercase and yields "".
     */
    public static String modernizeName(String sSrc, boolean bInitialCaps) {
	final String COLLECTION = "Collection";
	boolean bCollectionSuffix = sSrc.endsWith(COLLECTION);
	if (bCollectionSuffix)
	    sSrc = sSrc.substring(0, sSrc.length() - COLLECTION.length());
	boolean bAllUpper = sSrc.compareTo(sSrc.toUpperCase()) == 0,
	bContainsUnderscores = sSrc.indexOf('_') != -1;
	StringBuffer sResult = new StringBuffer();
	if (bAllUpper || bContainsUnderscores) {
	    int nLen = sSrc.length(), nSrc;
	    for (nSrc = 0; nSrc < nLen; nSrc++) {
	    	char cCurrent = sSrc.charAt(nSrc);
		if (nSrc == 0)
		    if (bInitialCaps)
			sResult.append(String.valueOf(cCurrent).toUpperCase());
		    else
			sResult.append(String.valueOf(cCurrent).toLowerCase());
		else {
		    if (cCurrent == '_')
			sResult.append(sSrc.substring(++nSrc, nSrc+1).toUpperCase());
		    else
			sResult.append(sSrc.substring(nSrc, nSrc+1).toLowerCase());
		}
	    }
	} else // just make first character uppercase or lowercase
	    if (bInitialCaps)
	    	sResult.append((sSrc.substring(0, 1).toUpperCase()) + sSrc.substring(1));
	    else
		sResult.append((sSrc.substring(0, 1).toLowerCase()) + sSrc.substring(1));
	if (bCollectionSuffix)
	    sResult.append(COLLECTION);
	return sResult.toString();
    }
    int m_eType;
    int m_eAccess;
    int m_nScrollLevel;
    String m_sScrollID;
    String m_sScrollName;
    int m_nScrollNumber;
    String m_sRecName;
    String m_sSubRecName;
    String m_sFieldName;
    String m_sLabelName;
    String m_sBcItemName;
    // collection data
    ListMap m_listmapItems;
    int m_nSeq;
    CIItem m_itemParent;
    String m_sParentCollection;
}
