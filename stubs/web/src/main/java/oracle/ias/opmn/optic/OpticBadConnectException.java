// Stand-in for oracle.ias.opmn.optic.OpticBadConnectException of the OPMN query client:
// OPMN could not be reached.
package oracle.ias.opmn.optic;

public class OpticBadConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	public OpticBadConnectException(String message) {
		super(message);
	}
}
