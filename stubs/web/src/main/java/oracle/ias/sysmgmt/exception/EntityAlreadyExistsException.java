// Stand-in for oracle.ias.sysmgmt.exception.EntityAlreadyExistsException of the DCM configuration API:
// a child entity with the same type and key exists.
package oracle.ias.sysmgmt.exception;

public class EntityAlreadyExistsException extends SysMgmtException {

	private static final long serialVersionUID = 1L;

	public EntityAlreadyExistsException(String message) {
		super(message);
	}
}
