// Stand-in for oracle.ias.sysmgmt.credentials.CredentialWallet, the named wallet whose
// credentials open a DCM session.
package oracle.ias.sysmgmt.credentials;

public class CredentialWallet {

	private final String name;

	public CredentialWallet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
