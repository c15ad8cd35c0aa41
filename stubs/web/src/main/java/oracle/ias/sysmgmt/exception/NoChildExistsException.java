// Stand-in for oracle.ias.sysmgmt.exception.NoChildExistsException of the DCM configuration API:
// the entity has no child of the type.
package oracle.ias.sysmgmt.exception;

public class NoChildExistsException extends SysMgmtException {

	private static final long serialVersionUID = 1L;

	public NoChildExistsException(String message) {
		super(message);
	}
}
