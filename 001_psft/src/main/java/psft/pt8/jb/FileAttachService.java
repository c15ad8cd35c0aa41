/*
 * Sends the file named systemFilename in tempDir to the application server one chunk per
 * serializeRequest call, and reads a return code and save directory in deserializeReply. Progress
 * lives in bytecount and bytesremaining, so each further call on the same instance sends the next
 * chunk. A call made while bytesremaining is 0 starts over from the file's length. lastSize and
 * chunk_sequence are static, so every instance shares them. After the last chunk the file and
 * tempDir are deleted.
 */
package psft.pt8.jb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 *
 * Uploads a file from the temporary directory to the application server,
 * one chunk per request.
 *
 */
public class FileAttachService extends NetReqRepSvc implements JBConstants {

   private NetSession session;
   private File attachment;
   private String originalFilename;
   private String systemFilename;
   private String saveDir;
   private String tempDir;
   private long filesize;
   private int action;
   private int nReturnCode;
   private String errormsg;
   private String checkNum;
   /**
    * Starts at one megabyte and is cut down to bytesremaining when fewer bytes than that are left.
    */
   int  chunksize  	  = 1 * 1048576;          // 1MB chunksize
   /**
    * The last stream's size plus 200; the next write stream is created at twice this size.
    */
   static int lastSize = 1 * 1048576;            // 1MB lastSize
   static int chunk_sequence = 0;
   private long bytecount = 0;                     //bytes already sent
   private long bytesremaining = 0;                //running variable

  /**
   *
   * Instantiates a new instance of FileAttachService for the given file.
   *
   * @param sess handle to the NetSession
   *
   * @exception IOException
   */
  public FileAttachService(NetSession sess, File attachment, long filesize, String originalFilename, String systemFilename, 
                           String tempDir, String checkNum) throws IOException {
    super(sess, "FileAttach");

    session = sess;
    // With a null session the other fields stay unset.
    if (sess == null)
      return;
    
    this.attachment = attachment;
    this.tempDir    = tempDir;
    this.originalFilename = originalFilename;
    this.systemFilename = systemFilename;
    this.action    = 1;
    this.checkNum = checkNum;    
  }

  public void serializeRequest() throws IOException {
    int result         = 1;
    int nFirstPacket   = 0;
    int nLastPacket    = 0;
    FileInputStream fis = null;
    try {
      super.serializeRequest();
      boolean done       = false;

      File f = new File(tempDir, this.systemFilename);
      // With no file present, only the parent's request is written.
      if (!f.exists())
        return;
      this.filesize = f.length();
      if( bytesremaining == 0 )
      {
	      this.bytesremaining = filesize;
         nFirstPacket       = 1;
         chunk_sequence = 0;
      }
      else
      {
         nFirstPacket       = 0;
	      chunk_sequence++;
      }
      fis = new FileInputStream(f);
      int available = fis.available();
      if (available > 1048576)
        available = 1 * 1045876;

      // Example: a 2,621,440-byte file is sent as 1,048,576, 1,048,576 and then 524,288 bytes, and
      // only the third request carries the last-packet flag 1.
      int bytestoread = (bytesremaining < chunksize) ? (int) bytesremaining : chunksize;

      // Start data send
      WriteStream stream = createWriteStream("FileAttach", lastSize * 2);
    
      // The request holds, in order: 1, checkNum, file size and chunk size as strings, the first
      // and last packet flags, and the chunk bytes.
      stream.putInt(1);
      stream.putString(this.checkNum);
      Long lfilesize = new Long(this.filesize);

      stream.putString(lfilesize.toString());

      Integer ichunksize = new Integer(chunksize);  // Log

      stream.putString(ichunksize.toString());

      Integer printint = new Integer(chunk_sequence);   // Log
    
      Long printlong = new Long(filesize);  // Log
          byte [] b = null;  // Log 
      b = new byte[bytestoread];
      // Skips the bytes already sent, because every call reopens the file from its start.
      fis.skip(bytecount);        

      int index = 0;    
      int bytes = bytestoread;
      // read may return fewer bytes than asked for, so the loop keeps reading until the chunk is
      // full or the file ends.
      while ((result = fis.read(b,index,bytes) ) != -1)
      {
        printint = new Integer(result);   // Log

// read until the chunk is filled
        index += result;
        bytes -= result;
        if( bytes == 0 )
          break; 
       }
    
      // Subtracts the planned chunk length, not the count actually read.
      bytesremaining -= bytestoread;
    
      Long lbytesremaining = new Long(bytesremaining);

      stream.putInt( nFirstPacket );
      nLastPacket = ( bytesremaining > 0 ) ? 0 : 1;
      stream.putInt( nLastPacket );

      Integer powtwo = new Integer(bytestoread);
      stream.putBin(b, 0, bytestoread);
      bytecount += bytestoread;
      lastSize = (stream.getSize() + 200);    
      if( chunksize > bytesremaining )
         chunksize = (int) bytesremaining;
      System.out.println("FileAttachService Upload Summary:");
      System.out.print(chunksize);
      System.out.print(" chunksize\n");
      System.out.print(bytecount);
      System.out.print(" bytecount read in\n");
      System.out.print(filesize);
      System.out.print(" is filesize\n");
      stream.commitToParent();
      b = null;
      fis.close();

      if( bytesremaining == 0 )
      {
         // The directory delete succeeds only if tempDir is then empty.
         f.delete();
         File dir = new File(tempDir);
         dir.delete();
         System.out.println("FileAttachService: File Transfer Complete");

      }
    }
    catch (IOException e) {
      new Throwable().printStackTrace();
      throw e;
    }
    finally {
      // Closes the stream again, which is harmless after the close above, and covers a failure
      // partway through.
      if (fis != null)
        fis.close();
    }

  }//end of serializeRequest

  public void deserializeReply() throws IOException {
      try {
    	  // Reads the action, which is discarded, then the return code and then the save
    	  // directory, in that order.
    	  ReadStream stream = getFirstStream("FileAttachRep");
    	  int aaction = -1;
    	  aaction = stream.getInt();
	      this.nReturnCode = stream.getInt();
	      this.saveDir = stream.getString();

      }
      catch (IOException e) {
        new Throwable().printStackTrace();
        throw e;
      }
  }

  public int getReturnCode() {
    return this.nReturnCode;
  }

  public String getSaveDir() {
    return this.saveDir;
  }

  public long getBytesRemaining() {
    return this.bytesremaining;
  }

}
