package psft.pt8.jb;

import bea.jolt.ServiceException;

import java.io.IOException;
import java.util.Vector;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 *
 * Fetches the images (object type 0) a page reply named without their bytes and writes them
 * into the image directory.
 *   service "GetAppImages", stream GetAppImages {int n, n x entry}, entry as in
 *     GetContentObjService {str name, str languageCd, str formName, int version, str contFmt,
 *     short objType, short contentType, str imageKeys};
 *   reply GetAppImagesRep {int n, n x {int version, bin data}} in request order.
 * Nothing is sent when no image needs fetching.
 *
 */
public class GetAppImagesService extends NetReqRepSvc implements JBConstants {

  private String imageDir;
  private boolean bMakeACopy;
  private Vector images;
  static int lastSize = 128;

  /**
   * @param count the number of images in clist that came without bytes
   */
  public GetAppImagesService(NetSession sess, String imageDir, ContentList clist, int count, boolean bMakeACopy) throws IOException {
    super(sess, "GetAppImages");
    this.imageDir = imageDir;
    this.bMakeACopy = bMakeACopy;
    images = new Vector(count > 0 ? count : 1);
    for (int i = 0; clist != null && i < clist.size() && images.size() < count; i++) {
      ContentEntry c = (ContentEntry) clist.elementAt(i);
      if (c.nObjType == 0 && c.imageData.length == 0)
        images.addElement(c);
    }
  }

  /**
   * Sends the request only when some image has to be fetched.
   */
  public void requestService() throws IOException, ServiceException {
    if (images.size() > 0)
      super.requestService();
  }

  protected void serializeRequest() throws IOException {
    super.serializeRequest();
    WriteStream stream = createWriteStream("GetAppImages", lastSize * 2);
    GetContentObjService.putEntries(stream, images);
    lastSize = stream.getSize();
    if (lastSize < 64)
      lastSize = 64;
    stream.commitToParent();
  }

  protected void deserializeReply() throws IOException {
    ReadStream stream = getFirstStream("GetAppImagesRep");
    int n = stream.getInt();
    for (int i = 0; i < n && i < images.size(); i++) {
      ContentEntry c = (ContentEntry) images.elementAt(i);
      int version = stream.getInt();
      byte[] data = stream.getBin();
      if (data != null && data.length != 0)
        c.writeEntry(imageDir, bMakeACopy, version, data, null);
    }
  }
}
