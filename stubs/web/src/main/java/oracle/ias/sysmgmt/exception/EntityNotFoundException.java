// Stand-in for oracle.ias.sysmgmt.exception.EntityNotFoundException of the DCM configuration API:
// no child entity matches the type and key.
package oracle.ias.sysmgmt.exception;

public class EntityNotFoundException extends SysMgmtException {

	private static final long serialVersionUID = 1L;

	public EntityNotFoundException(String message) {
		super(message);
	}
}
