package psft.pt8.jb;

import java.io.IOException;

import javax.servlet.ServletException;

import psft.pt8.net.NetSession;

/**
 *
 * Brings an attachment to the web server for viewing. Same request and reply as
 * FileDetachService with action FILE_VIEW:
 *   service "FileAttach", stream FileAttach {int 2, str dir, str file};
 *   reply FileDetachRep {int 2, int size, int rc, bin data (when rc is 0 and size > 0)}.
 *
 */
public class FileViewService extends FileDetachService {

  public FileViewService(NetSession sess, String directory, String userfile, String psHome) throws IOException, ServletException {
    super(sess, directory, userfile, psHome, FILE_VIEW);
  }
}
