// Stand-in for oracle.ias.sysmgmt.exception.SysMgmtException, the failure of a DCM (Oracle AS
// configuration manager) request.
package oracle.ias.sysmgmt.exception;

public class SysMgmtException extends Exception {

	private static final long serialVersionUID = 1L;

	public SysMgmtException(String message) {
		super(message);
	}

	public SysMgmtException(String message, Throwable cause) {
		super(message, cause);
	}
}
