// Stand-in for oracle.ias.opmn.optic.OpmnProcess, one process OPMN runs: its ias component
// (e.g. OC4J), process type (the OC4J instance name) and pid.
package oracle.ias.opmn.optic;

public class OpmnProcess {

	private final String iasComponent;
	private final String processType;
	private final String pid;

	OpmnProcess(String iasComponent, String processType, String pid) {
		this.iasComponent = iasComponent;
		this.processType = processType;
		this.pid = pid;
	}

	public String getIasComponentName() {
		return iasComponent;
	}

	public String getProcessTypeName() {
		return processType;
	}

	public String getPid() {
		return pid;
	}
}
