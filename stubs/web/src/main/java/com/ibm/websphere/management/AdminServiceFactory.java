// Stand-in for com.ibm.websphere.management.AdminServiceFactory: the admin service of this
// process, present only inside a server process (was.local=true).
package com.ibm.websphere.management;

public class AdminServiceFactory {

	public static AdminService getAdminService() {
		return CellState.load().is("was.local") ? new AdminService() : null;
	}
}
