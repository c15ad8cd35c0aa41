// Stand-in for oracle.ias.sysmgmt.status.Status, the progress of a DCM save. The stand-in saves
// before answering, so the status is complete (or the save has already failed).
package oracle.ias.sysmgmt.status;

public class Status {

	private final boolean complete;

	public Status(boolean complete) {
		this.complete = complete;
	}

	public boolean waitForComplete(long timeoutMillis) {
		return complete;
	}
}
