// Stand-in for oracle.ias.sysmgmt.EntryPoint, the way into DCM for the targets it was
// initialised with. A session works on the configuration of the target's Oracle home, kept in
// the file <oracle home>/dcm.xml (see SMISession for its form).
package oracle.ias.sysmgmt;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import oracle.ias.sysmgmt.credentials.CredentialWallet;
import oracle.ias.sysmgmt.exception.SysMgmtException;
import oracle.ias.sysmgmt.smiapi.SMISession;

public class EntryPoint {

	public static final String REPOSITORY_FILE = "dcm.xml";

	private static final Set targets = new HashSet();

	private final TargetInfo target;

	private EntryPoint(TargetInfo target) {
		this.target = target;
	}

	public static synchronized void init(TargetInfo[] all) {
		for (int i = 0; i < all.length; i++) {
			targets.add(all[i]);
		}
	}

	public static synchronized EntryPoint getInstance(TargetInfo target) throws SysMgmtException {
		if (target == null || !targets.contains(target)) {
			throw new SysMgmtException("Target not initialised: " + (target == null ? null : target.getOracleHome()));
		}
		return new EntryPoint(target);
	}

	public SMISession getConfiguration(CredentialWallet wallet, Locale locale) throws SysMgmtException {
		if (wallet == null) {
			throw new SysMgmtException("No credential wallet");
		}
		return new SMISession(new File(target.getOracleHome(), REPOSITORY_FILE));
	}
}
