// Stand-in for com.ibm.websphere.management.AdminClient, a client connection to a WebSphere
// process (server or deployment manager) through one of its connectors.
package com.ibm.websphere.management;

public class AdminClient {

	private final String type;
	private final String host;
	private final String port;

	public AdminClient(String type, String host, String port) {
		this.type = type;
		this.host = host;
		this.port = port;
	}

	public String toString() {
		return type + " client of " + host + ":" + port;
	}
}
