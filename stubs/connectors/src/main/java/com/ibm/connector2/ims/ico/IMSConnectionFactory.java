// Stand-in for the CCI connection factory of the IMS resource adapter: hands out in-process
// connections to the data store that ImsDataStore stands in for.
package com.ibm.connector2.ims.ico;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;

public class IMSConnectionFactory implements ConnectionFactory {

	private static final long serialVersionUID = 1L;

	private Reference reference;

	IMSConnectionFactory() {
	}

	public Connection getConnection() throws ResourceException {
		return new IMSConnection();
	}

	public Connection getConnection(ConnectionSpec spec) throws ResourceException {
		return new IMSConnection();
	}

	public RecordFactory getRecordFactory() throws ResourceException {
		throw new NotSupportedException("No record factory: records are built by the caller");
	}

	/** No metadata; callers then use execute with an input and an output record. */
	public ResourceAdapterMetaData getMetaData() {
		return null;
	}

	public void setReference(Reference reference) {
		this.reference = reference;
	}

	public Reference getReference() {
		return reference;
	}
}
