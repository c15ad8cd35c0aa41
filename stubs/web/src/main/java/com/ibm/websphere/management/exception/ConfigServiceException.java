// Stand-in for com.ibm.websphere.management.exception.ConfigServiceException: a config service
// request was refused.
package com.ibm.websphere.management.exception;

public class ConfigServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigServiceException(String message) {
		super(message);
	}
}
