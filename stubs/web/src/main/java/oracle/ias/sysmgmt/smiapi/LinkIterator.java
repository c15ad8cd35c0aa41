// Stand-in for oracle.ias.sysmgmt.smiapi.LinkIterator: the children of one type as they were when
// asked for, so deleting children while iterating is safe.
package oracle.ias.sysmgmt.smiapi;

import java.util.List;
import java.util.NoSuchElementException;

public class LinkIterator {

	private final List entities;
	private int pos = 0;

	LinkIterator(List entities) {
		this.entities = entities;
	}

	public boolean hasMore() {
		return pos < entities.size();
	}

	public SMILink next() {
		if (pos >= entities.size()) {
			throw new NoSuchElementException("No more entities");
		}
		return new SMILink((SMIEntity) entities.get(pos++));
	}
}
