package psft.pt8.util;

import java.io.Serializable;

/**
 * Doubly linked list of state blobs with first, last and current pointers. New blobs are always
 * appended at the tail. State numbers are unique, since a number already in the list is never
 * added again. The clear methods scan the whole list, so they don't depend on the list being
 * ordered.
 */
public class JBStateBlobList implements Serializable {

	protected JBStateBlob first = null;

	protected JBStateBlob last = null;

	protected JBStateBlob current = null;

	protected int maxSavedState = 5;

	// represents the stateNum of a saved data blob.
	// Such data blob may be either page state blob or interim
	// state blob.
	protected int iSavedPageStateNum = -1;

	// record the max stateNum on which the cloned blob already saved
	// on the list. We might have cloned several blobs since that stateNum.
	protected int latestClonedBlobStateNum = -1;

	// The last state which refreshState has been called.
	protected int lastRefreshedStateNum = 0;

	public JBStateBlobList(int maxSavedState) {
		this.maxSavedState = maxSavedState;
		// The list therefore never starts empty: blob 1 exists and is current.
		this.addJBStateBlob(1);
	}

	public void setSavedPageStateNum(int iSavedPageStateNum) {
		this.iSavedPageStateNum = iSavedPageStateNum;
	}

	public int getSavedPageStateNum() {
		return this.iSavedPageStateNum;
	}

	public int getCurrentstateNum() {
		// Throws NullPointerException when current is null, as after setCurrStateBlob(null).
		return current.getstateNum();
	}

	public void setLatestClonedStateNum(int stateNum) {
		this.latestClonedBlobStateNum = stateNum;
	}

	public synchronized JBStateBlob getStateBlob(int stateNum) {

		JBStateBlob thisStateBlob = first;

		// might hit the current
		if (current != null && current.stateNum == stateNum)
			return current;

		while (thisStateBlob != null) {

			if (thisStateBlob.getstateNum() == stateNum)
				return thisStateBlob;

			thisStateBlob = thisStateBlob.next;

		}
		return null;
	}

	public JBStateBlob getCurrStateBlob() {
		return current;
	}

	/**
	 * 
	 * Sets the currentStateBlob, clearing the states after it.
	 * 
	 * @param curr
	 *            the blob to set to current
	 * @return the result of clearForwardStates, false if curr is null
	 */
	public boolean setCurrStateBlob(JBStateBlob curr) {
		boolean clearState = false;

		if (curr != null) {
			// Blobs after curr's stateNum are removed before curr becomes current. curr itself
			// need not be in the list.
			clearState = clearForwardStates(curr.getstateNum());
		}
		current = curr;
		return clearState;
	}

	/**
	 * Clear the stateBlobs with the stateNum older than the sent one, and
	 * notify the lastRefreshedStateNum if any stateBlobs were discarded from
	 * the list.
	 * 
	 * @param firstSavedStateNum
	 *            - the smallest stateNum, no less than this firstSavedStateNum.
	 */
	public synchronized boolean clearBackStates(int firstSavedStateNum) {
		boolean clearState = false;
		JBStateBlob thisStateBlob = first;
		JBStateBlob prevStateBlob = null;
		JBStateBlob nextStateBlob = null;

		while (thisStateBlob != null) {
			prevStateBlob = thisStateBlob.prev;
			nextStateBlob = thisStateBlob.next;

			// Every blob below the limit is removed, wherever it sits in the list. The flag and
			// lastRefreshedStateNum are set as soon as any blob is removed.
			if (thisStateBlob.getstateNum() < firstSavedStateNum) {
				if (prevStateBlob == null) {
					// this is first
					first = nextStateBlob;
					if (nextStateBlob != null) {
						nextStateBlob.prev = null;
					}
				} else {
					prevStateBlob.next = thisStateBlob.next;
					if (nextStateBlob != null) {
						nextStateBlob.prev = prevStateBlob;
					}
				}
				thisStateBlob.clearStateData();

				// we may have cleaned up the old last here
				// we must correct the last.
				if (last == thisStateBlob) {
					// A removed last node with no predecessor was the only node, so first and last
					// both end up null.
					if (prevStateBlob == null) {
						last = first;
					} else {
						last = prevStateBlob;
					}
				}

				// Notify user that the total state has been lost. We might
				// call this notification method several times.
				clearState = true;
				lastRefreshedStateNum = firstSavedStateNum;

				// disconnect the node in case it gets found by odd
				// thread
				JBStateBlob tmpBlob = thisStateBlob;
				// Advance before the unlink below, because the unlink sets next to null.
				thisStateBlob = thisStateBlob.next;
				tmpBlob.prev = null;
				tmpBlob.next = null;
			} else {
				thisStateBlob = thisStateBlob.next;
			}
		}
		return clearState;
	}

	/**
	 * Clear the forward stateBlobs with the stateNum newer than the sent one,
	 * and update lastRefreshedStateNum
	 * 
	 * @param firstSavedStateNum
	 *            - the largest stateNum, no more than this one will be kept
	 *            in the list.
	 */
	public synchronized boolean clearForwardStates(int firstSavedStateNum) {
		boolean clearState = false;
		JBStateBlob thisStateBlob = first;
		JBStateBlob prevStateBlob = null;
		JBStateBlob nextStateBlob = null;

		while (thisStateBlob != null) {
			prevStateBlob = thisStateBlob.prev;
			nextStateBlob = thisStateBlob.next;

			if (thisStateBlob.getstateNum() > firstSavedStateNum) {

				if (prevStateBlob == null) {
					// this is first
					first = nextStateBlob;
					if (nextStateBlob != null) {
						nextStateBlob.prev = null;
					}
				} else {
					prevStateBlob.next = thisStateBlob.next;
					if (nextStateBlob != null) {
						nextStateBlob.prev = prevStateBlob;
					}
				}

				// we may have cleaned up the last here
				// we must correct the last.
				if (last == thisStateBlob) {
					if (prevStateBlob == null) {
						last = first;
					} else {
						last = prevStateBlob;
					}
				}

				// NOTE: we do not notify clearState condition here
				thisStateBlob.clearStateData();

				// disconnect the node in case it gets found by odd
				// thread
				JBStateBlob tmpBlob = thisStateBlob;
				thisStateBlob = thisStateBlob.next;
				tmpBlob.prev = null;
				tmpBlob.next = null;
			} else {
				thisStateBlob = thisStateBlob.next;
			}

		}

		// Update lastRefreshedStateNum
		if ((lastRefreshedStateNum - firstSavedStateNum) > 0) {
			clearState = true;
			lastRefreshedStateNum = firstSavedStateNum;
		}

		return clearState;
	}

	/**
	 * 
	 * Adds a new blob to the list at the stateNum and makes it current.
	 * 
	 * @param stateNum
	 *            the state number the block will be at.
	 * @return boolean always false.
	 */
	public boolean addJBStateBlob(int stateNum) {
		return addJBStateBlob(stateNum, null);
	}

	/**
	 * Adds a new blob to the list at the stateNum
	 * 
	 * @param stateNum
	 *            the state number the block will be at.
	 * @param icType
	 *            The type of the PSICElement being added to.
	 */
	public synchronized boolean addJBStateBlob(int stateNum, String icType) {
		boolean clearState = false;

		// 0 and negative numbers are stored as state 1.
		if (stateNum < 1) {
			stateNum = 1;
		}
		// Check if the blob with the sent stateNum already exist in the list
		// we cannot overwrite it, and we should return directly.
		JBStateBlob thisStateBlob = getStateBlob(stateNum);

		// An existing blob is neither replaced nor made current.
		if (thisStateBlob != null) {
			return clearState;
		}
		// Add the blobs to the list
		JBStateBlob newBlob = new JBStateBlob(stateNum);
		if (first == null) {
			first = newBlob;
		}

		if (last != null) {
			last.next = newBlob;
		}

		newBlob.prev = last;
		last = newBlob;

		// script types and an empty type don't become current
		if ((icType == null)
				|| ((icType.length() != 0)
				&& !(icType.equalsIgnoreCase("Script")
						|| icType.equalsIgnoreCase("ICScript") || icType
						.equalsIgnoreCase("s")))) {
			current = newBlob;
		}
		return clearState;
	}

	/**
	 * This method is used to describe all the bobs available in the list when
	 * IDDA is on.
	 * 
	 * Returns a string containing the description of all the bobs per their
	 * state number.
	 * 
	 */
	public String listAllBobsInIDDA() {
		String iddamsg = "All available bobs' number and size:\r\n";

		JBStateBlob thisStateBlob = first;

		if (thisStateBlob == null) {
			iddamsg += "none!\r\n";
			return iddamsg;
		}

		while (thisStateBlob != null) {
			iddamsg += "statNum=" + thisStateBlob.getstateNum() + " size="
					+ thisStateBlob.getLength() + " langSize="
					+ thisStateBlob.getLangLength() + "\r\n";

			thisStateBlob = thisStateBlob.next;
		}

		return iddamsg;
	}
}
