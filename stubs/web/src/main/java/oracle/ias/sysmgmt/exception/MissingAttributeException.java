// Stand-in for oracle.ias.sysmgmt.exception.MissingAttributeException of the DCM configuration API:
// the entity has no such attribute.
package oracle.ias.sysmgmt.exception;

public class MissingAttributeException extends SysMgmtException {

	private static final long serialVersionUID = 1L;

	public MissingAttributeException(String message) {
		super(message);
	}
}
