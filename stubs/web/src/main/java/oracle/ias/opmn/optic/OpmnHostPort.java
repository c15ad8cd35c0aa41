// Stand-in for oracle.ias.opmn.optic.OpmnHostPort, which OPMN port a query goes to; LOCAL is the
// OPMN of the Oracle home named in the query.
package oracle.ias.opmn.optic;

public class OpmnHostPort {

	public static final OpmnHostPort LOCAL = new OpmnHostPort("local");
	public static final OpmnHostPort REMOTE = new OpmnHostPort("remote");

	private final String name;

	private OpmnHostPort(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
