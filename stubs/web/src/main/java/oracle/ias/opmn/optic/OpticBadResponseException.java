// Stand-in for oracle.ias.opmn.optic.OpticBadResponseException of the OPMN query client:
// OPMN answered with something that could not be read.
package oracle.ias.opmn.optic;

public class OpticBadResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public OpticBadResponseException(String message) {
		super(message);
	}
}
