// Stand-in for the CCI connection of the CICS ECI resource adapter; its interactions run
// programs in the in-process region (CicsRegion).
package com.ibm.connector2.cics;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class ECIConnection implements Connection {

	private boolean closed;

	public Interaction createInteraction() throws ResourceException {
		if (closed)
			throw new ResourceException("Connection is closed");
		return new ECIInteraction(this);
	}

	public LocalTransaction getLocalTransaction() throws ResourceException {
		throw new NotSupportedException("Local transactions are not supported");
	}

	public ConnectionMetaData getMetaData() throws ResourceException {
		throw new NotSupportedException("No connection metadata");
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException {
		throw new NotSupportedException("Result sets are not supported");
	}

	public void close() {
		closed = true;
	}
}
