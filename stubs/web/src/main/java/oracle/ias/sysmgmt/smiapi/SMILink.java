// Stand-in for the link to a child entity that oracle.ias.sysmgmt.smiapi.LinkIterator returns.
package oracle.ias.sysmgmt.smiapi;

public class SMILink {

	private final SMIEntity entity;

	SMILink(SMIEntity entity) {
		this.entity = entity;
	}

	public SMIEntity getEntity() {
		return entity;
	}
}
