// Stand-in for oracle.ias.sysmgmt.smiapi.AttributeValue, the value of a DCM entity attribute:
// single (AttributeSingleValue) or a list (AttributeMultiValue).
package oracle.ias.sysmgmt.smiapi;

public abstract class AttributeValue {

	public abstract boolean isMultiValue();
}
