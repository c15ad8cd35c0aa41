package psft.pt8.jb;

import java.io.IOException;

import psft.pt8.net.NetSession;

/**
 *
 * Asks the application server whether a user may open the attachments of a report instance.
 * Same shape as CheckRptAuthService:
 *   service "CheckAttAuth", stream CheckAttAuth {str userId, str rptInstance};
 *   reply CheckAttAuthRep {str reportDir ("" when the user may not open it), str outDestFormat}.
 *
 */
public class CheckAttAuthService extends CheckRptAuthService {

  public CheckAttAuthService(NetSession sess, String userId, String rptInstance) throws IOException {
    super(sess, "CheckAttAuth", userId, rptInstance);
  }
}
