// Stand-in for com.ibm.connector2.cics.ECIInteractionSpec: names the CICS program to link to.
package com.ibm.connector2.cics;

import javax.resource.cci.InteractionSpec;

public class ECIInteractionSpec implements InteractionSpec {

	private static final long serialVersionUID = 1L;

	private String functionName;

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
}
