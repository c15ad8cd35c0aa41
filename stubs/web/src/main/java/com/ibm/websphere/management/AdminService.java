// Stand-in for com.ibm.websphere.management.AdminService, the admin service of the server
// process: gives a client of the deployment manager when the node is managed by one.
package com.ibm.websphere.management;

public class AdminService {

	/** null when the node is not managed by a deployment manager. */
	public AdminClient getDeploymentManagerAdminClient() {
		CellState cell = CellState.load();
		if (!cell.is("was.dmgr")) {
			return null;
		}
		return new AdminClient("SOAP", cell.get("was.soap.host"), cell.get("was.soap.port"));
	}
}
