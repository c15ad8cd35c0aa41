// Stand-in for com.ibm.websphere.management.exception.ConnectorException: a connection to a
// WebSphere process failed.
package com.ibm.websphere.management.exception;

public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String message) {
		super(message);
	}
}
