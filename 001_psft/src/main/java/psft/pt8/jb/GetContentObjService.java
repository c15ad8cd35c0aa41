package psft.pt8.jb;

import bea.jolt.ServiceException;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.IOException;
import java.util.Vector;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;
import psft.pt8.util.PIAPerfEnv;

/**
 *
 * Fetches the style sheets, scripts and html objects (every entry whose object type is not 0,
 * that is not an image) a page reply named, and writes each into its content directory:
 * object type 50 goes to the image directory for content type 1 (graphics) and to the script
 * directory otherwise; any other type to the style sheet directory. Entries that came with
 * their bytes are written from those without asking the server.
 *   service "GetContentObj", stream GetContentObj {int n, n x entry};
 *     entry = {str name, str languageCd, str formName, int version, str contFmt,
 *              short objType, short contentType, str imageKeys} (an ICContentList entry without
 *              its bytes);
 *   reply GetContentObjRep {int n, n x {int version, bin data, str text}} in request order;
 *     non-empty data is written as bytes, otherwise text is written.
 * Nothing is sent when no entry needs fetching.
 *
 */
public class GetContentObjService extends NetReqRepSvc implements JBConstants {

  private String imageDir;
  private String cssDir;
  private String jsDir;
  private boolean bMakeACopy;
  private Vector entries = new Vector();
  static int lastSize = 128;

  public GetContentObjService(NetSession sess, String imageDir, String cssDir, String jsDir, ContentList clist,
                              boolean bMakeACopy, IPSPerf perf, PIAPerfEnv perfenv) throws IOException {
    super(sess, "GetContentObj", perf, perfenv);
    this.imageDir = imageDir;
    this.cssDir = cssDir;
    this.jsDir = jsDir;
    this.bMakeACopy = bMakeACopy;

    for (int i = 0; clist != null && i < clist.size(); i++) {
      ContentEntry c = (ContentEntry) clist.elementAt(i);
      if (c.nObjType == 0)
        continue;
      if (c.imageData != null && c.imageData.length != 0)
        c.writeEntry(contentDir(c), bMakeACopy, c.nVersionNum, c.imageData, null);
      else
        entries.addElement(c);
    }
  }

  /**
   * Sends the request only when some entry has to be fetched.
   */
  public void requestService() throws IOException, ServiceException {
    if (entries.size() > 0)
      super.requestService();
  }

  protected void serializeRequest() throws IOException {
    super.serializeRequest();
    WriteStream stream = createWriteStream("GetContentObj", lastSize * 2);
    putEntries(stream, entries);
    lastSize = stream.getSize();
    if (lastSize < 64)
      lastSize = 64;
    stream.commitToParent();
  }

  protected void deserializeReply() throws IOException {
    ReadStream stream = getFirstStream("GetContentObjRep");
    int n = stream.getInt();
    for (int i = 0; i < n && i < entries.size(); i++) {
      ContentEntry c = (ContentEntry) entries.elementAt(i);
      int version = stream.getInt();
      byte[] data = stream.getBin();
      String text = stream.getString();
      c.writeEntry(contentDir(c), bMakeACopy, version, (data != null && data.length != 0) ? data : null, text);
    }
  }

  private String contentDir(ContentEntry c) {
    if (c.nObjType == 50)
      return (c.getContentType() == eCRM_CONTTYPE_GRAPHICS) ? imageDir : jsDir;
    return cssDir;
  }

  /**
   * Writes {int n, n x entry} with the entry layout above; GetAppImagesService sends the same.
   */
  static void putEntries(WriteStream stream, Vector list) throws IOException {
    stream.putInt(list.size());
    for (int i = 0; i < list.size(); i++) {
      ContentEntry c = (ContentEntry) list.elementAt(i);
      stream.putString(c.szContName);
      stream.putString(c.szLanguageCd);
      stream.putString(c.szFormName);
      stream.putInt(c.nVersionNum);
      stream.putString(c.szContFmt);
      stream.putShort((short) c.nObjType);
      stream.putShort((short) c.getContentType());
      stream.putString(c.szImageKeys);
    }
  }
}
