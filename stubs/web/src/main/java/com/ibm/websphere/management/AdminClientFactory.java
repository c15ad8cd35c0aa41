// Stand-in for com.ibm.websphere.management.AdminClientFactory: connects to the cell's SOAP
// connector; a connector type, host or port the cell does not offer is refused.
package com.ibm.websphere.management;

import java.util.Properties;

import com.ibm.websphere.management.exception.ConnectorException;

public class AdminClientFactory {

	public static AdminClient createAdminClient(Properties props) throws ConnectorException {
		CellState cell = CellState.load();
		String type = props.getProperty("type");
		String host = props.getProperty("host");
		String port = props.getProperty("port");
		if (!"SOAP".equals(type)) {
			throw new ConnectorException("Connector type not offered: " + type);
		}
		String soapHost = cell.get("was.soap.host");
		boolean hostOk = host != null && (host.equalsIgnoreCase(soapHost)
			|| (host.equalsIgnoreCase("localhost") && soapHost.equalsIgnoreCase("127.0.0.1"))
			|| (host.equals("127.0.0.1") && soapHost.equalsIgnoreCase("localhost")));
		if (!hostOk || port == null || !port.trim().equals(cell.get("was.soap.port"))) {
			throw new ConnectorException("Connection refused: " + host + ":" + port);
		}
		return new AdminClient(type, host, port.trim());
	}
}
