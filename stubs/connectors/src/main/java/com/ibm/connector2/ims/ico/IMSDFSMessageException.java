// Stand-in for com.ibm.connector2.ims.ico.IMSDFSMessageException: IMS answered with a DFS
// message instead of the transaction's output.
package com.ibm.connector2.ims.ico;

import javax.resource.ResourceException;

public class IMSDFSMessageException extends ResourceException {

	private static final long serialVersionUID = 1L;

	private final String dfsMessage;

	public IMSDFSMessageException(String dfsMessage) {
		super(dfsMessage);
		this.dfsMessage = dfsMessage;
	}

	public String getDFSMessage() {
		return dfsMessage;
	}
}
