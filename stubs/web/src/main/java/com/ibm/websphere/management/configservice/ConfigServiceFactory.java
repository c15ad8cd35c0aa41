// Stand-in for com.ibm.websphere.management.configservice.ConfigServiceFactory: the local config
// service, present only in a server process that is not managed by a deployment manager.
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.CellState;

public class ConfigServiceFactory {

	public static ConfigService getConfigService() {
		CellState cell = CellState.load();
		if (cell.is("was.local") && !cell.is("was.dmgr")) {
			return new CellConfigService();
		}
		return null;
	}
}
