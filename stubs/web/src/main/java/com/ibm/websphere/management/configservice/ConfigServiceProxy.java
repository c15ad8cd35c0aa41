// Stand-in for com.ibm.websphere.management.configservice.ConfigServiceProxy: the config service
// reached through an admin client connection.
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.exception.ConnectorException;

public class ConfigServiceProxy extends CellConfigService {

	private final AdminClient client;

	public ConfigServiceProxy(AdminClient client) throws ConnectorException {
		if (client == null) {
			throw new ConnectorException("No admin client");
		}
		this.client = client;
	}
}
