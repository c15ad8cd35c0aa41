// Stand-in for oracle.ias.sysmgmt.smiapi.AttributeSingleValue, one attribute value.
package oracle.ias.sysmgmt.smiapi;

public class AttributeSingleValue extends AttributeValue {

	private final String value;

	AttributeSingleValue(String value) {
		this.value = value;
	}

	public boolean isMultiValue() {
		return false;
	}

	public String valueAsString() {
		return value;
	}
}
