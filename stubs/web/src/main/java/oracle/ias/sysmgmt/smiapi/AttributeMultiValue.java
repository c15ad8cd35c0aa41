// Stand-in for oracle.ias.sysmgmt.smiapi.AttributeMultiValue, an attribute holding a list of
// values (e.g. the Oc4jMount lines of a virtual host); set from a String[], even of one value.
package oracle.ias.sysmgmt.smiapi;

public class AttributeMultiValue extends AttributeValue {

	private final String[] values;

	AttributeMultiValue(String[] values) {
		this.values = values;
	}

	public boolean isMultiValue() {
		return true;
	}

	public int size() {
		return values.length;
	}

	public AttributeSingleValue getValueAt(int i) {
		return new AttributeSingleValue(values[i]);
	}
}
