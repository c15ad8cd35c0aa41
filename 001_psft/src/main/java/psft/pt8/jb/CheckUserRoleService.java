package psft.pt8.jb;

import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 *
 * Asks the application server whether a user has a role.
 *   service "CheckUserRole", stream CheckUserRole {str userId, str roleName};
 *   reply CheckUserRoleRep {str roleFlag ("Y" has the role, "N" has not)}.
 *
 */
public class CheckUserRoleService extends NetReqRepSvc implements JBConstants {

  private String userId;
  private String roleName;
  private String roleFlag = "N";
  static int lastSize = 128;

  public CheckUserRoleService(NetSession sess, String userId, String roleName) throws IOException {
    super(sess, "CheckUserRole");
    this.userId = userId;
    this.roleName = roleName;
  }

  protected void serializeRequest() throws IOException {
    super.serializeRequest();
    WriteStream stream = createWriteStream("CheckUserRole", lastSize * 2);
    stream.putString(userId);
    stream.putString(roleName);
    lastSize = stream.getSize();
    if (lastSize < 64)
      lastSize = 64;
    stream.commitToParent();
  }

  protected void deserializeReply() throws IOException {
    ReadStream stream = getFirstStream("CheckUserRoleRep");
    roleFlag = stream.getString();
  }

  public String getRoleFlag() {
    return roleFlag;
  }
}
