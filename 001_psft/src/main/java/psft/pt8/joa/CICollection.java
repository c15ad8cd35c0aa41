/*
 * Ordered list of CI objects, read through the ICICollection interface either by index or by a
 * cursor that first() resets.
 */
package psft.pt8.joa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CICollection extends JOAObject implements ICICollection {
    /**
     * The ICICollection Class is loaded once and cached in a static field; if it is missing, the
     * failure surfaces as NoClassDefFoundError.
     */
    public CICollection(Session session, String sClass) {
	super(session.getDecorateObjects(), CI.NAMESPACE, sClass + "Collection",
		(null == cachedICICollectionClass ? cachedICICollectionClass = classForName("psft.pt8.joa.ICICollection") : cachedICICollectionClass));
	m_session = session;
    }
    public void add(CI ci) {
	m_listCIs.add(ci);
    }

    // ICICollection
    public IObject first() {
	m_iterCurrent = null;
	return next();
    }
    /**
     * Adds the session's index offset to the caller's index before reading the list, so index n
     * reads slot n + offset; a slot out of range throws IndexOutOfBoundsException.
     */
    public IObject item(long nIndex) {
	nIndex += m_session.getIndexOffset();
	return (IObject)m_listCIs.get((int)nIndex);
    }
    public long getCount() {
	return m_listCIs.size();
    }
    /**
     * Creates the iterator lazily on first use; calling past the end throws NoSuchElementException
     * instead of returning null.
     */
    public IObject next() {
	if (m_iterCurrent == null)
	    m_iterCurrent = m_listCIs.iterator();
	return (IObject)m_iterCurrent.next();
    }
    // static helpers
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    Session m_session;
    List m_listCIs = new ArrayList();
    Iterator m_iterCurrent;
    static Class cachedICICollectionClass;
}
