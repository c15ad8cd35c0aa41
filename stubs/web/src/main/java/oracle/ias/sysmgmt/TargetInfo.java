// Stand-in for oracle.ias.sysmgmt.TargetInfo: one Oracle AS instance DCM manages, named by its
// Oracle home.
package oracle.ias.sysmgmt;

import java.io.File;

public class TargetInfo {

	private final File oracleHome;

	TargetInfo(File oracleHome) {
		this.oracleHome = oracleHome;
	}

	public File getOracleHome() {
		return oracleHome;
	}

	public boolean equals(Object o) {
		return o instanceof TargetInfo && ((TargetInfo) o).oracleHome.equals(oracleHome);
	}

	public int hashCode() {
		return oracleHome.hashCode();
	}
}
