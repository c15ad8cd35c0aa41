// Stand-in for oracle.ias.sysmgmt.smiapi.SMIEntity, one entity of the DCM configuration tree
// (httpd.conf directives, opmn.xml and OC4J elements): a type, attributes (single or multiple
// values) and ordered children.
package oracle.ias.sysmgmt.smiapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.ias.sysmgmt.exception.EntityAlreadyExistsException;
import oracle.ias.sysmgmt.exception.EntityNotFoundException;
import oracle.ias.sysmgmt.exception.MissingAttributeException;
import oracle.ias.sysmgmt.exception.NoChildExistsException;
import oracle.ias.sysmgmt.exception.SysMgmtException;

public class SMIEntity {

	final String type;
	// name -> String or String[]
	final Map attributes = new LinkedHashMap();
	final List children = new ArrayList();
	SMIEntity parent;

	SMIEntity(String type, SMIEntity parent) {
		this.type = type;
		this.parent = parent;
	}

	public String getType() {
		return type;
	}

	/** The first child of the type; NoChildExistsException when there is none. */
	public SMIEntity getEntity(String childType) throws SysMgmtException {
		for (Iterator it = children.iterator(); it.hasNext();) {
			SMIEntity e = (SMIEntity) it.next();
			if (e.type.equals(childType)) {
				return e;
			}
		}
		throw new NoChildExistsException("No " + childType + " under " + type);
	}

	/** The child of the type whose attributes hold the key's values; EntityNotFoundException when none. */
	public SMIEntity getChild(String childType, CompositeKey key) throws SysMgmtException {
		SMIEntity e = find(childType, key);
		if (e == null) {
			throw new EntityNotFoundException("No " + childType + " " + key + " under " + type);
		}
		return e;
	}

	public LinkIterator getChildren(String childType) throws SysMgmtException {
		List found = new ArrayList();
		for (Iterator it = children.iterator(); it.hasNext();) {
			SMIEntity e = (SMIEntity) it.next();
			if (e.type.equals(childType)) {
				found.add(e);
			}
		}
		return new LinkIterator(found);
	}

	public SMIEntity createChild(String childType) throws SysMgmtException {
		SMIEntity e = new SMIEntity(childType, this);
		children.add(e);
		return e;
	}

	/** A new child holding the key's values; EntityAlreadyExistsException when one matches already. */
	public SMIEntity createChild(String childType, CompositeKey key) throws SysMgmtException {
		if (find(childType, key) != null) {
			throw new EntityAlreadyExistsException(childType + " " + key + " exists under " + type);
		}
		SMIEntity e = createChild(childType);
		e.attributes.putAll(key.attributes);
		return e;
	}

	public String getValueAsString(String name) throws SysMgmtException {
		Object v = attributes.get(name);
		if (v == null) {
			throw new MissingAttributeException("No attribute " + name + " on " + type);
		}
		if (v instanceof String[]) {
			StringBuffer buf = new StringBuffer();
			String[] values = (String[]) v;
			for (int i = 0; i < values.length; i++) {
				buf.append(i == 0 ? "" : " ").append(values[i]);
			}
			return buf.toString();
		}
		return (String) v;
	}

	public AttributeValue getValue(String name) throws SysMgmtException {
		Object v = attributes.get(name);
		if (v == null) {
			throw new MissingAttributeException("No attribute " + name + " on " + type);
		}
		if (v instanceof String[]) {
			return new AttributeMultiValue((String[]) ((String[]) v).clone());
		}
		return new AttributeSingleValue((String) v);
	}

	public void setValue(String name, String value) throws SysMgmtException {
		attributes.put(name, value);
	}

	public void setValue(String name, String[] values) throws SysMgmtException {
		attributes.put(name, values.clone());
	}

	public void setValue(String name, int value) throws SysMgmtException {
		attributes.put(name, Integer.toString(value));
	}

	/** Removes this entity (and its children) from its parent. */
	public void delete() throws SysMgmtException {
		if (parent == null) {
			throw new SysMgmtException("The root entity cannot be deleted");
		}
		parent.children.remove(this);
		parent = null;
	}

	private SMIEntity find(String childType, CompositeKey key) {
		for (Iterator it = children.iterator(); it.hasNext();) {
			SMIEntity e = (SMIEntity) it.next();
			if (!e.type.equals(childType)) {
				continue;
			}
			boolean match = true;
			for (Iterator k = key.attributes.entrySet().iterator(); k.hasNext() && match;) {
				Map.Entry kv = (Map.Entry) k.next();
				match = kv.getValue().equals(e.attributes.get(kv.getKey()));
			}
			if (match) {
				return e;
			}
		}
		return null;
	}
}
