// Stand-in for com.ibm.websphere.management.configservice.ConfigServiceHelper: builds query
// patterns for config objects and reads values out of attribute lists.
package com.ibm.websphere.management.configservice;

import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ConfigServiceHelper {

	/**
	 * A pattern matching config objects of the type; the id narrows it to one object when given.
	 */
	public static ObjectName createObjectName(String id, String type) {
		try {
			String name = "WebSphere:" + CellConfigService.TYPE_KEY + "=" + type;
			if (id != null) {
				name += "," + CellConfigService.ID_KEY + "=" + id;
			}
			return new ObjectName(name + ",*");
		} catch (MalformedObjectNameException x) {
			throw new IllegalArgumentException(x.getMessage());
		}
	}

	/** The value of the named attribute in the list, or null. */
	public static Object getAttributeValue(AttributeList list, String name) {
		if (list == null) {
			return null;
		}
		for (Iterator it = list.iterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			if (a.getName().equals(name)) {
				return a.getValue();
			}
		}
		return null;
	}
}
