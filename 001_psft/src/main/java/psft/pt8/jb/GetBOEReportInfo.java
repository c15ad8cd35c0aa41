package psft.pt8.jb;

import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 *
 * Gets what the web server needs to open a report instance kept on the report server.
 *   service "GetBOEReportInfo", stream GetBOEReportInfo {str userId, str rptInstance};
 *   reply GetBOEReportInfoRep {str details (the logon token for the report server),
 *                              str cms (report server name), str rptInst (its instance id)}.
 *
 */
public class GetBOEReportInfo extends NetReqRepSvc implements JBConstants {

  private String userId;
  private String rptInstance;
  private String details = "";
  private String cms = "";
  private String rptInst = "";
  static int lastSize = 128;

  public GetBOEReportInfo(NetSession sess, String userId, String rptInstance) throws IOException {
    super(sess, "GetBOEReportInfo");
    this.userId = userId;
    this.rptInstance = rptInstance;
  }

  protected void serializeRequest() throws IOException {
    super.serializeRequest();
    WriteStream stream = createWriteStream("GetBOEReportInfo", lastSize * 2);
    stream.putString(userId);
    stream.putString(rptInstance);
    lastSize = stream.getSize();
    if (lastSize < 64)
      lastSize = 64;
    stream.commitToParent();
  }

  protected void deserializeReply() throws IOException {
    ReadStream stream = getFirstStream("GetBOEReportInfoRep");
    details = stream.getString();
    cms = stream.getString();
    rptInst = stream.getString();
  }

  public String getBOEDetails() {
    return details;
  }

  public String getBOECMS() {
    return cms;
  }

  public String getBOERptInst() {
    return rptInst;
  }
}
