/*
 * Item that carries a collection index, an OA type and a wrapper class name built from its
 * ancestors' names before recursing into its own children through CIItem.
 */
package psft.pt8.joa;

class CIBasicItem extends CIItem {
    public int getIndex() {
	return m_nIndex;
    }
    public void setIndex(int nIndex) {
	m_nIndex = nIndex;
    }
    public String getClassName() {
	return m_sClassName;
    }
    /**
     * A parent class name of "Emp" and the label "Job" give "Emp_Job"; when the parent's class
     * name is null, the label alone is used.
     */
    public void initWrapperClassName(Session session, String sCIClassName) throws JOAException {
	CIItem itemParent = getParent();
	if (itemParent == null)
	    return; // the root item gets no wrapper class name
	m_sClassName = m_sLabelName;
	String sParentClassName = itemParent.getClassName();
	if (sParentClassName != null)
	    m_sClassName = sParentClassName + "_" + m_sClassName;
	super.initWrapperClassName(session, sCIClassName);
    }
    public int getOAType() {
	return m_eOAType;
    }
    int m_nIndex = -1; // Item index in owning collection
    int m_eOAType = 0;
    String m_sClassName;
}
