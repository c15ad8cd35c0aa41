// Stand-in for com.ibm.connector2.ims.ico.IMSInteractionSpec; the in-process data store runs
// each message as one send-receive, so the conversation-id choice is only kept.
package com.ibm.connector2.ims.ico;

import javax.resource.cci.InteractionSpec;

public class IMSInteractionSpec implements InteractionSpec {

	private static final long serialVersionUID = 1L;

	private boolean useConvID;

	public void setUseConvID(boolean useConvID) {
		this.useConvID = useConvID;
	}
}
