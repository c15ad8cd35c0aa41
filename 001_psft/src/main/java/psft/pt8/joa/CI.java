/*
 * Client-side handle on one component interface: it keeps key values before the object is
 * instantiated, queues property writes after it is, and sends both to the server through CISvc
 * when a method is invoked or the queue is flushed. Metadata such as the item trees and external
 * names lives in a CISharedState stored per component name in a static map. deserializeShape fills
 * that map and must have run for a name before a CI for that name is built. An object counts as
 * instantiated once m_scrollThis is non-null, and "cancel" returns it to the uninstantiated state.
 * Java serialization writes only the component name for the shared state and looks it up again on
 * read.
 */
package psft.pt8.joa;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psft.pt8.io.PSByteArrayInputStream;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

class CI implements IObject, Serializable {
    public static final String NAMESPACE = "CompIntfc";
    /**
     * Not serialized: readObject finds it again in m_mapSharedState by component name.
     */
    transient CISharedState m_sharedState; // shared state of this type of component interface
    /**
     * IOException from the session service becomes a JOAException carrying the component name, and
     * a successful result is passed through session.decorate like every other value this class
     * returns.
     */
    public static Object getComponent(Session session, String sComponentName) throws JOAException {
	CI result = null;
	try {
	    CISessionSvc service = new CISessionSvc(session);
	    result = service.getComponent(sComponentName);
	} catch (IOException e){ 	
        	String argsException[] = { sComponentName };
		throw new JOAException(session, 91, 2, "Unknown component interface " + sComponentName, argsException);
	}
	return session.decorate(result);
    }
    /**
     * Reads shared state from the static map without loading it, so deserializeShape must already
     * have stored this name; otherwise m_sharedState is null and every later metadata access
     * throws NullPointerException.
     */
    public CI(Session session, String sComponentName, Set setAuthorizedMethods) {
	m_session = session;
	m_sharedState = (CISharedState)m_mapSharedState.get(sComponentName);
	m_setAuthorizedMethods = setAuthorizedMethods;
    }
    /**
     * Shares the session, shared state and the same authorized-method Set object, but the keys,
     * queue, blobs, scroll and flags keep their initial values, so the copy reports
     * isInstantiated() false.
     */
    public CI(CI ciToClone) { // clone an instantiated component interface to provide an uninstantiated one
	m_session = ciToClone.m_session;
	m_sharedState = ciToClone.m_sharedState;
	m_setAuthorizedMethods = ciToClone.m_setAuthorizedMethods;
    }
    public String getClassName() {
	return m_sharedState.m_sComponentName;
    }			
    public String getExternalClassName() {
	return m_sharedState.m_sBcName;
    }			
    public String getNamespaceName() {
	return NAMESPACE;
    }			
    /**
     * Fixed names are checked first, case-insensitively, and each info-collection name builds a
     * new collection on every call; only other names reach the key and row lookup below.
     */
    public Object getProperty(String sName) throws JOAException {
	if ((sName.compareToIgnoreCase("ComponentName") == 0)
	|| (sName.compareToIgnoreCase("CompIntfcName") == 0))
	    return m_session.decorate(m_sharedState.m_sBcName);
	else if (sName.compareToIgnoreCase("Market") == 0)
	    return m_session.decorate(m_sharedState.m_sBcMarket);
	else if (sName.compareToIgnoreCase("interactiveMode") == 0)
	    return m_session.decorate(m_bInteractiveMode);
	else if (sName.compareToIgnoreCase("getHistoryItems") == 0)
	    return m_session.decorate(m_bGetHistoryItems);
	else if (sName.compareToIgnoreCase("editHistoryItems") == 0)
	    return m_session.decorate(m_bEditHistoryItems);
	else if (sName.compareToIgnoreCase("GetDummyRows") == 0)
	    return m_session.decorate(m_bGetDummyRows);
	else if (sName.compareToIgnoreCase("StopOnFirstError") == 0)
	    return m_session.decorate(m_bStopOnFirstError);
	else if (sName.compareToIgnoreCase("PropertyInfoCollection") == 0)
	    return m_session.decorate(new CIPropertyInfoCollection(m_session, this, m_sharedState.m_itemPropertiesNode));
	else if (sName.compareToIgnoreCase("CreateKeyInfoCollection") == 0)
	    return m_session.decorate(new CIPropertyInfoCollection(m_session, this, m_sharedState.m_itemCreateKeysNode));
	else if (sName.compareToIgnoreCase("GetKeyInfoCollection") == 0)
	    return m_session.decorate(new CIPropertyInfoCollection(m_session, this, m_sharedState.m_itemGetKeysNode));
	else if (sName.compareToIgnoreCase("FindKeyInfoCollection") == 0)
	    return m_session.decorate(new CIPropertyInfoCollection(m_session, this, m_sharedState.m_itemFindKeysNode));
	// flush() runs first so that a read returns values from writes still waiting in the queue; the
	// value comes from row 0 of the top scroll.
	if (isInstantiated()) { // instantiated objects return properties or keys from the current row
            flush();
	    CIItem item = m_sharedState.m_itemPropertiesNode.findChildItem(sName);
	    if (item != null) { 
	        CIRow row = m_scrollThis.getRow(0);
		return row.getProperty(sName);
	    }
	    else
	    	return m_mapKeys.get(sName.toUpperCase()); // might be key of the root scroll to return before instantiating
	} else {
	    // Keys are stored uppercased, so after setProperty("EmplId", v) a call to
	    // getProperty("emplid") finds "EMPLID"; a key that was never set, or was set to null,
	    // throws.
	    Object value = m_mapKeys.get(sName.toUpperCase());
	    if (value != null)
		return value;
        	String argsException[] = { sName };
		throw new JOAException(getSession(), 
					1, 16, "Unknown key of unistantiated object " + sName, argsException);
	    }
    }
    /**
     * Flag values are cast straight to Boolean, so any other type throws ClassCastException.
     */
    public void setProperty(String sName, Object newValue) throws JOAException {
	if (sName.compareToIgnoreCase("interactiveMode") == 0)
	    m_bInteractiveMode = ((Boolean)newValue).booleanValue();
	else if (sName.compareToIgnoreCase("getHistoryItems") == 0)
	    m_bGetHistoryItems = ((Boolean)newValue).booleanValue(); 
	else if (sName.compareToIgnoreCase("editHistoryItems") == 0)
	    m_bEditHistoryItems = ((Boolean)newValue).booleanValue(); 
	else if (sName.compareToIgnoreCase("GetDummyRows") == 0)
	    m_bGetDummyRows = ((Boolean)newValue).booleanValue();
	else if (sName.compareToIgnoreCase("StopOnFirstError") == 0)
	    m_bStopOnFirstError = ((Boolean)newValue).booleanValue();
	else if (isInstantiated()) {
	    // When instantiated, a name that is a key throws, a known property is queued, and a name
	    // that is neither is ignored without error.
	    CIItem item = m_sharedState.m_itemPropertiesNode.findChildItem(sName);
	    if (item == null) {
		if (findKey(sName) != null) {
        	    String argsException[] = { sName };
		    throw new JOAException(getSession(), 
					1, 10, "Can't set keys after instantiation " + sName, argsException);
		}
	    }
	    else {
	        // Queued as type 0 with a fresh context; addQueuedOp sends it at once only when
	        // interactive mode is on.
	        addQueuedOp(0, new CIContext(), 
			    item.m_sLabelName, item.m_sRecName, item.m_sFieldName,
			    newValue);
	    }
	} else {
	    // Before instantiation, only names found among the get, create or find keys are accepted.
	    CIItem itemKey = findKey(sName);
	    if (itemKey != null)
		m_mapKeys.put(sName.toUpperCase(), newValue);
	    else {
		String argsException[] = { sName };
    		throw new JOAException(getSession(), 
						1, 4, "Instance must exist to set property " + sName, argsException);
	    }
	}
    }
    /**
     * The four names handled first skip the authorization check; every other name must be in
     * m_setAuthorizedMethods before any service call is made.
     */
    public Object invokeMethod(String sName, Object[] args) throws JOAException {
	Object result = null;
	if (sName.compareToIgnoreCase("getPropertyByName") == 0) {
	    return getProperty((String)args[0]);
        } else if (sName.compareToIgnoreCase("setPropertyByName") == 0) {
	    setProperty((String)args[0], args[1]);
	    return m_session.decorate(0L);
        } else if (sName.compareToIgnoreCase("getPropertyInfoByName") == 0) {
	    CIItem item = m_sharedState.m_itemPropertiesNode.findChildItem((String)args[0]);
	    if (item != null) {
		return m_session.decorate(new CIPropertyInfo(m_session, this, item));
	    } else
	    	return null;
        } else if (sName.compareToIgnoreCase("cancel") == 0) {
	    // Dropping the blobs, scroll, queue and keys makes isInstantiated() false again, so later
	    // reads and writes go through the key-only path.
	    m_blobPCGlobals = null;
	    m_blobPprState = null;
	    m_blobPprData =  null;
	    m_scrollThis = null; // clear top property scroll to release reference to lower levels
	    m_listQueuedOps.clear();
	    m_mapKeys.clear();
	    return m_session.decorate(true);
    	} else {
		String argsException[] = { sName };
		if (!isAuthorizedMethod(sName)) {
		  	throw new JOAException(getSession(), 1, 4, "Access violation caused by attempt to call method " + sName, argsException);
		}
	}
	// get, create and save return a boolean that is wrapped in Boolean; find returns the service
	// result unchanged, and any other name goes to the generic service call along with args.
	try {
	    CISvc service = new CISvc(m_session, this);
	    if (sName.compareToIgnoreCase("get") == 0) {
		result = new Boolean(service.get());
	    } else if (sName.compareToIgnoreCase("find") == 0) {
		result = service.find();
	    } else if (sName.compareToIgnoreCase("create") == 0) {
		result = new Boolean(service.create());
	    } else if (sName.compareToIgnoreCase("save") == 0) {
		result = new Boolean(service.save());
	    } else
	    	result = service.invokeMethod(sName, args);
	    // The queue is cleared only after the call succeeds; on IOException the exception skips
	    // this line and the queued writes stay pending.
	    m_listQueuedOps.clear();
	} catch (IOException e) {
		throw new JOAException("Failed to invoke method " + sName);
        }
	return m_session.decorate(result);
    }
    public Session getSession() {
	return m_session;
    }

    // helpers
    private boolean isAuthorizedMethod(String sName) {
	// Linear case-insensitive scan over each entry's toString(); a null set or a null name always
	// gives false.
	if (m_setAuthorizedMethods == null || sName == null)
	    return false;
	for (Iterator i = m_setAuthorizedMethods.iterator(); i.hasNext(); ) {
	    Object method = i.next();
	    if (method != null && sName.equalsIgnoreCase(method.toString()))
		return true;
	}
	return false;
    }
    /**
     * Search order is get keys, then create keys, then find keys; a name listed in more than one
     * returns the first item found.
     */
    CIItem findKey(String sName) {
	CIItem itemKey = m_sharedState.m_itemGetKeysNode.findChildItem(sName);
	if (itemKey == null) {
	    itemKey = m_sharedState.m_itemCreateKeysNode.findChildItem(sName);
	    if (itemKey == null) 
		itemKey = m_sharedState.m_itemFindKeysNode.findChildItem(sName);
	}	
	return itemKey;
    }

    // serialization
    public static Set deserializeShape(ReadStream stream, Session session, String sComponentName) throws IOException, JOAException {
	int nMethods = stream.getInt();
	Set setAuthorizedMethods = new HashSet();
	for (int i = 0; i < nMethods; i++) {
	    setAuthorizedMethods.add(stream.getString());
	}
	// thread-safe check-and-modify-if-not-modified using a synchronized block
	// instead of using a Hashtable
	synchronized (m_mapSharedState) {
	    // The lookup and the put both happen while holding the lock on the static map, so two
	    // threads cannot both store state for the same name.
	    CISharedState state = (CISharedState)m_mapSharedState.get(sComponentName);
	    if (state == null) {
	    	// double-check
	    	synchronized (m_mapSharedState) {
	    	    if (m_mapSharedState.get(sComponentName) == null){ // check within synchronized block
			state = new CISharedState(stream, session, sComponentName); 
			m_mapSharedState.put(sComponentName, state);
	     	    }
	    	}
	    }	       
	}
	return setAuthorizedMethods;
    }
    void serializePeopleCodeGlobals(WriteStream stream) throws IOException {
	if ((m_blobPCGlobals != null) && (m_blobPCGlobals.copyToSize() > 0))
	    stream.appendFragment(m_blobPCGlobals, false);
	else {  // dataset len and name len
            // The two empty strings stand in for an absent globals blob, so the stream still holds
            // the two entries.
            stream.putString("");
	    stream.putString("");
	}
    }
    /**
     * Unlike the globals, nothing at all is written when there are no objects.
     */
    void serializePeopleCodeObjects(WriteStream stream) throws IOException {
	if ((m_blobPCObjects != null) && (m_blobPCObjects.copyToSize() > 0))
	    stream.appendFragment(m_blobPCObjects, false);
    }
    void deserializePeopleCodeGlobals(ReadStream stream) throws IOException {
	m_blobPCGlobals = stream.getStream();
    }
    void deserializePeopleCodeObjects(ReadStream stream) throws IOException {
	m_blobPCObjects = stream.getStream();
    }
    /**
     * Writes the count and then name/value pairs; names are the uppercased forms stored by
     * setProperty, and HashMap iteration order is unspecified.
     */
    void serializeRequestKeys(WriteStream stream) throws IOException {
	// key properties
	Set setKeys = m_mapKeys.entrySet();
	stream.putInt(setKeys.size());
	for (Iterator i = setKeys.iterator(); i.hasNext(); ) {
	    Map.Entry entry = (Map.Entry)i.next();
	    stream.putString((String)entry.getKey());
	    CISvc.serializeObject(stream, entry.getValue());
	}
    }
    /**
     * Writes the count and then each queued operation in the order it was queued.
     */
    void serializeRequestProperties(WriteStream stream) throws IOException {
        // normal properties
	int nItems = m_listQueuedOps.size();
	stream.putInt(nItems);
	for (Iterator i = m_listQueuedOps.iterator(); i.hasNext(); ) {
	    ((CIQueuedOpInfo)i.next()).serialize(stream);
	}
    }
    /**
     * Does nothing with an empty queue; on IOException the queue is kept and the cause is wrapped
     * in a JOAException.
     */
    public void flush() throws JOAException {
    	if (operationsPending()) {

	    try {
                CISvc service = new CISvc(m_session, this);
		service.setProperties();
            } catch (IOException e) {
            	throw new JOAException(e);
            }
            m_listQueuedOps.clear();
	}	
    }
    boolean operationsPending() {
    	return m_listQueuedOps.size() > 0;
    }
    /**
     * With interactive mode on, each write is sent immediately, so at most this one operation is
     * pending when flush runs.
     */
    void addQueuedOp(int eType, CIContext context, String sPropertyName, 
			    String sRecName, String sFieldName, Object value) throws JOAException {
    	m_listQueuedOps.add(new CIQueuedOpInfo(eType, context, sPropertyName, sRecName, sFieldName, value)); 
	if (m_bInteractiveMode)
	    flush();
    }
    /**
     * True if any pending operation has the same type and a context that equals the given one.
     */
    boolean findQueuedOpRowReference(int nType, CIContext context) {
	for (Iterator i = m_listQueuedOps.iterator(); i.hasNext(); ){
	    CIQueuedOpInfo op = (CIQueuedOpInfo)i.next();
	    if ((op.m_eType == nType) && op.m_context.equals(context))
		return true;
	}
	return false;
    }
    public boolean isInstantiated() {
    	return m_scrollThis != null;
    }
    /**
     * After the default fields, only the component name is written for the transient shared state;
     * readObject reads it back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
	out.defaultWriteObject();
	out.writeObject(m_sharedState.m_sComponentName);
    }
    /**
     * m_session is not transient, so defaultReadObject restores it before getComponent uses it
     * below.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	String sComponentName = (String)in.readObject();
	m_sharedState = (CISharedState)m_mapSharedState.get(sComponentName);
	// getComponent is called only to make the shape load into the static map; its result and any
	// JOAException are discarded, and the map is then read again.
	if (m_sharedState == null) {
	    try {
	    	getComponent(m_session, sComponentName);  // might not be instantiated, but make sure it exists in store
	    } catch (JOAException e) {}
	    m_sharedState = (CISharedState)m_mapSharedState.get(sComponentName);
	}
	// Reattaches the deserialized scroll, if any, to this process's property metadata.
	if (m_scrollThis != null)
	    m_scrollThis.setItem(m_sharedState.m_itemPropertiesNode);
    }
    transient Hashtable sizes = new Hashtable(15);
    
    private Session m_session;    												
    /**
     * Top property scroll; row 0 supplies property values once the object is instantiated.
     */
    CIScroll m_scrollThis;
    PSByteArrayInputStream m_blobPCGlobals;
    PSByteArrayInputStream m_blobPprState;
    PSByteArrayInputStream m_blobPCObjects;
    PSByteArrayInputStream m_blobPprData;
    Set m_setAuthorizedMethods;      
    /**
     * Key values keyed by uppercased name, sent by serializeRequestKeys.
     */
    Map m_mapKeys = new HashMap();
    /**
     * CIQueuedOpInfo entries in call order, cleared after each successful flush or method call.
     */
    List m_listQueuedOps = new ArrayList();
    boolean m_bInteractiveMode = false;
    boolean m_bGetHistoryItems = false;
    boolean m_bEditHistoryItems = false;
    /**
     * GetDummyRows starts as true; the other four flags start as false.
     */
    boolean m_bGetDummyRows = true;
    boolean m_bStopOnFirstError = false;
    /**
     * Static for the whole class loader and keyed by the exact, case-sensitive component name.
     */
    private static Map m_mapSharedState = new HashMap();      								        
}
