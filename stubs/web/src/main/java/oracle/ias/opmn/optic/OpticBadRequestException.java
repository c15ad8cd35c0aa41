// Stand-in for oracle.ias.opmn.optic.OpticBadRequestException of the OPMN query client:
// OPMN refused the request.
package oracle.ias.opmn.optic;

public class OpticBadRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public OpticBadRequestException(String message) {
		super(message);
	}
}
