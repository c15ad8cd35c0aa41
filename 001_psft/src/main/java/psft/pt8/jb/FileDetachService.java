/*
 * Asks the application server for one file and saves the bytes it returns under psHome.
 * serializeRequest sends the action code, directory and file name. deserializeReply accepts only a
 * reply that echoes the same action with return code 0. It then creates psft/D plus a random
 * integer below psHome, or below . when psHome is null, encodes the file name and writes the data
 * there. getSaveDir and getSaveFile then return that relative directory and the encoded name.
 * returnFile copies any named file to an output stream.
 */
package psft.pt8.jb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 *
 * Downloads a file from the application server and stores it in a
 * randomly named directory below the given home directory.
 *
 */
public class FileDetachService extends NetReqRepSvc implements JBConstants {

   private NetSession session;
   private int action = 4;
   private int nReturnCode;
   private String psHome;
   private String subDir;
   private String errormsg;
   private HttpSession cursession;
   private Properties icSessionProp;

   private String directory;
   private String userfile;
   /**
    * Used only to size the write stream, at twice its value, and never changed in this class.
    */
   static int lastSize = 128;

  /**
   *
   * Instantiates a new instance of FileDetachService for the given file.
   *
   * @param sess handle to the NetSession
   *
   * @exception IOException
   */
  public FileDetachService(NetSession sess, String directory, String userfile, String psHome) throws IOException, ServletException {
    this(sess, directory, userfile, psHome, FILE_DETACH);
  }

  /**
   * Same request and reply for another attachment action (FileViewService sends FILE_VIEW).
   */
  protected FileDetachService(NetSession sess, String directory, String userfile, String psHome, int action) throws IOException, ServletException {
    super(sess, "FileAttach");

    this.action = action;
    session = sess;
    // With a null session, directory, userfile and psHome stay unset.
    if (sess == null)
      return;

    this.directory = directory;
    this.userfile = userfile;
    this.psHome = psHome;

  }

  public void serializeRequest() throws IOException {
    try {
      super.serializeRequest();
      WriteStream stream = createWriteStream("FileAttach", lastSize * 2);
      // Written in the order action, directory, file name.
      stream.putInt(action);
      stream.putString(directory);
      stream.putString(userfile);
      stream.commitToParent();
    }
    catch (IOException e) {
      new Throwable().printStackTrace();
      throw e;
    }
  }

  public void deserializeReply() throws IOException {
    try {
      ReadStream stream = getFirstStream("FileDetachRep");
      // Three integers come first, and the file bytes follow only when nSizeFile is above zero.
      int nAction = stream.getInt();
      int nSizeFile = stream.getInt();
      this.nReturnCode = stream.getInt();
   	  // A mismatched action or a nonzero return code leaves psHome and subDir unchanged and writes
   	  // no file.
   	  if (nAction != action)
        return;

      if (this.nReturnCode != 0)
        return;

  	  if (this.psHome == null)
  	    this.psHome = new String(".");
  		// Example: psHome /home/ps and random value 12345 give /home/ps/psft/D12345 and subDir
  		// /psft/D12345. Negative values are possible, which gives names such as D-42.
  		this.psHome += File.separator + "psft" + File.separator + "D";
  		this.subDir = new String(File.separator + "psft" + File.separator + "D");
  		Random r = new Random();
  		Integer x = new Integer(r.nextInt());
  		psHome += x.toString();
  		subDir += x.toString();

      File dir = new File(psHome);
      dir.mkdirs();

      // replace each non-ASCII character of the file name with its four-digit hex code
      int nextChar = 0;
      int len = userfile.length();
      char cbuf[] =  new char[len];
      // Four slots per character is enough, since no character expands to more than four.
      char outbuf[] = new char[len * 4];
      this.userfile.getChars(0, 0 + len, cbuf, 0);
      int end= len;
      for (int ci = 0; ci < end; ci++) {
          char currChar = cbuf[ci];
          // Example: résumé.txt becomes r00e9sum00e9.txt, with lowercase hex padded to four
          // digits. ASCII characters are copied unchanged.
          if(currChar > 0x007f) {
             String hex = Integer.toHexString(currChar);
             int hexLen = 4-hex.length();
             for(int i = 0; i < hexLen; i++)
               outbuf[nextChar++] = '0';
             for(int i = 0; i < hex.length(); i++)
               outbuf[nextChar++] = hex.charAt(i);
          } else
            outbuf[nextChar++] = currChar;
      } //end of loop

      userfile = new String(outbuf, 0, nextChar);
      File f = new File(psHome, userfile);
  	  if (f == null)
  		return;
      // Rejects names that resolve outside the new directory or to the directory itself, such as
      // ../x or an empty name.
      if (!isWithinDirectory(dir, f))
        throw new IOException("Invalid file name: " + userfile);
      FileOutputStream fos = new FileOutputStream(f);
      try {
        // A size of zero still leaves an empty file behind.
        if (nSizeFile > 0) {
          byte[] infile = stream.getBin();
          fos.write(infile);
          fos.flush();
        }
      } finally {
  	    fos.close();
      }
    }
    catch (IOException e) {
      new Throwable().printStackTrace();
      throw e;
    }
  }

  /**
   * Compares canonical paths, so .. and links are resolved first. The file must lie strictly below
   * base, and the trailing separator stops /a/D1234/x from matching base /a/D123.
   */
  private static boolean isWithinDirectory(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.startsWith(prefix) && filePath.length() > prefix.length();
  }

    /**
     * Copies the file in 4096-byte blocks until end of file, closes only the input and leaves out
     * open.
     */
    public static void returnFile(String filename, OutputStream out) throws FileNotFoundException, IOException {
    	FileInputStream fis = null;

    	try {
    		fis = new FileInputStream(filename);
    		byte[] buf = new byte[4096];
    		int read = 0;

    		while ( (read = fis.read(buf)) != -1 )
    		{
    			out.write(buf, 0, read);
    		}
    	} finally {
    	    if (fis != null)
    	    	fis.close();
    	}
     }

  public int getReturnCode() {
    return this.nReturnCode;
  }

  public String getSaveDir() {
    return this.subDir;
  }

  public String getSaveFile() {
    return this.userfile;
  }
}
