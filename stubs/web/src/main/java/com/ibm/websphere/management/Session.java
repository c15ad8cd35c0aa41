// Stand-in for com.ibm.websphere.management.Session, the workspace session that config service
// calls share until it is discarded.
package com.ibm.websphere.management;

public class Session {

	private boolean discarded = false;

	public boolean isDiscarded() {
		return discarded;
	}

	public void discard() {
		discarded = true;
	}
}
