// Stand-in for com.ibm.connector2.ims.ico.IMSManagedConnectionFactory of the IMS resource
// adapter. It keeps the IMS Connect settings it is given and makes an in-process connection
// factory; nothing dials out to the host named here.
package com.ibm.connector2.ims.ico;

public class IMSManagedConnectionFactory {

	private String dataStoreName;
	private String hostName;
	private Integer portNumber;

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	/** A factory whose connections run transactions in the in-process data store (ImsDataStore). */
	public Object createConnectionFactory() {
		return new IMSConnectionFactory();
	}
}
