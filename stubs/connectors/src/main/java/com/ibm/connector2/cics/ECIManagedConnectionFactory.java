// Stand-in for com.ibm.connector2.cics.ECIManagedConnectionFactory of the CICS ECI resource
// adapter. It keeps the gateway settings it is given and makes an in-process connection factory;
// nothing dials out to the gateway named here.
package com.ibm.connector2.cics;

public class ECIManagedConnectionFactory {

	private String connectionURL;
	private String serverName;
	private String userName;
	private String password;

	public void setConnectionURL(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** A factory whose connections run programs in the in-process region (CicsRegion). */
	public Object createConnectionFactory() {
		return new ECIConnectionFactory();
	}
}
