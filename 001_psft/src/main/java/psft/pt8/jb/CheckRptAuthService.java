package psft.pt8.jb;

import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 *
 * Asks the application server whether a user may view the output of a report instance.
 *   service "CheckRptAuth", stream CheckRptAuth {str userId, str rptInstance};
 *   reply CheckRptAuthRep {str reportDir ("" when the user may not view it), str outDestFormat}.
 *
 */
public class CheckRptAuthService extends NetReqRepSvc implements JBConstants {

  private String userId;
  private String rptInstance;
  private String reportDir = "";
  private String outDestFormat = "";
  static int lastSize = 128;

  public CheckRptAuthService(NetSession sess, String userId, String rptInstance) throws IOException {
    this(sess, "CheckRptAuth", userId, rptInstance);
  }

  /**
   * Same request and reply under another service name; the streams are named svcName and
   * svcName + "Rep".
   */
  protected CheckRptAuthService(NetSession sess, String svcName, String userId, String rptInstance) throws IOException {
    super(sess, svcName);
    this.userId = userId;
    this.rptInstance = rptInstance;
  }

  protected void serializeRequest() throws IOException {
    super.serializeRequest();
    WriteStream stream = createWriteStream(sSvcName, lastSize * 2);
    stream.putString(userId);
    stream.putString(rptInstance);
    lastSize = stream.getSize();
    if (lastSize < 64)
      lastSize = 64;
    stream.commitToParent();
  }

  protected void deserializeReply() throws IOException {
    ReadStream stream = getFirstStream(sSvcName + "Rep");
    reportDir = stream.getString();
    outDestFormat = stream.getString();
  }

  /**
   * @return the directory of the report output, "" when the user may not view it
   */
  public String IsAuthorizedToView() {
    return reportDir;
  }

  public String getOutDestFormat() {
    return outDestFormat;
  }
}
