// Stand-in for oracle.ias.sysmgmt.TargetInfoFactory: the target named by the property
// oracle_home.
package oracle.ias.sysmgmt;

import java.io.File;
import java.util.Properties;

import oracle.ias.sysmgmt.exception.SysMgmtException;

public class TargetInfoFactory {

	public static TargetInfo createTargetInfo(Properties props) throws SysMgmtException {
		String home = props.getProperty("oracle_home");
		if (home == null || home.trim().length() == 0) {
			throw new SysMgmtException("oracle_home is not given");
		}
		return new TargetInfo(new File(home.trim()).getAbsoluteFile());
	}
}
