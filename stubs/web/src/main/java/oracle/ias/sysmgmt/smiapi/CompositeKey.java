// Stand-in for oracle.ias.sysmgmt.smiapi.CompositeKey: attribute values that identify a child
// entity among those of its type. Adding a name again replaces its value.
package oracle.ias.sysmgmt.smiapi;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompositeKey {

	final Map attributes = new LinkedHashMap();

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String toString() {
		return attributes.toString();
	}
}
