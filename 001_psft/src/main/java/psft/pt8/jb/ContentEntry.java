/*
 * Describes one content item, identified by name, language, form name, image keys and version,
 * that is cached as a file in a directory chosen by object type and content type. The constructor
 * picks that directory, creates it if it is absent, and sets bAdd to false when a matching file is
 * already on disk; checkAdd reports that flag. writeEntry writes binary data or UTF-8 text under
 * the versioned name built by getFileName2, and can add a second copy under the unversioned name.
 * For script files it also writes an _NS.js variant whose submitAction calls parseHTMLNetscape has
 * rewritten. equals and hashCode use the same identity fields.
 */
package psft.pt8.jb;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class ContentEntry implements JBConstants {
  String szContName;
  String szLanguageCd;
  String szFormName;
  int nVersionNum;
  int nObjType;
  String szContFmt;
  String szContType;
  int m_eContentType;
  String szImageKeys;
  byte[] imageData;
  /**
   * Starts true and is cleared only by the constructor, when it finds the entry's file already on
   * disk.
   */
  boolean bAdd = true;
  String error = "";
  String authTokenDomain;
  boolean runningInPortal;
  /**
   * Decides whether szFormName goes into the file name. The constructor clears it to probe for a
   * file without the form name, and leaves it false if that file exists.
   */
  boolean useFormName;
  /**
   * Set by parseHTMLNetscape when it finds a submitAction call, and reset by writeEntry after it
   * writes the _NS.js file.
   */
  boolean jsContentChanged;

  /**
   * getFileName2 reads the length of szLanguageCd, szFormName, szImageKeys and imageData, so none
   * of them may be null.
   */
  public ContentEntry(String szContName, String szLanguageCd, String szFormName, int nVersionNum,String szContFmt, int nObjType, String imageDir, String cssDir, String jsDir, String chartDir, int nContentType, String szImageKeys, byte[] imageData, String authTokenDomain, boolean runningInPortal) throws IOException {

    this.szContName = szContName;
    this.szLanguageCd = szLanguageCd;
    this.nVersionNum = nVersionNum;
    this.nObjType = nObjType;
    this.szContFmt = szContFmt;
    this.m_eContentType = nContentType;
    this.szFormName = szFormName;
    this.szImageKeys = szImageKeys;
    this.imageData = imageData;
    this.authTokenDomain = authTokenDomain;
    this.runningInPortal = runningInPortal;
    // Set before probing, because getFileName adds the form name only while this flag is true.
    this.useFormName = true;

    String contentDir;
    // Example: object type 50 with content type 1 uses imageDir, and type 50 with any other
    // content type uses jsDir. Object type 0 with content type 7 uses chartDir, and type 0 with
    // anything else uses imageDir. Every other object type uses cssDir.
    if (nObjType == 50) {
        if (nContentType == 1)
            contentDir = imageDir;
        else 
            contentDir = jsDir;
    } else if (nObjType == 0) {
       if (nContentType == 7)
            contentDir = chartDir;
       else 
            contentDir = imageDir;
    } else
        contentDir = cssDir;
    try {
      File outFile = new File(contentDir);

      // mkdir creates only the last level of the path.
      if (!outFile.exists())
        outFile.mkdir();

      // content already on disk, with or without the form name, is not added again
      if (nObjType == 0 && (nVersionNum == 2000000000 ||  imageData.length != 0))
    	  bAdd = true;
      else {
          // The file is looked for first with the form name and then, if a form name exists,
          // without it. Example: name X, form F, version 3, format js and language ENG gives
          // X_F_3.js, then X_3.js.
          String fileName = getFileName();
          outFile = new File(contentDir, fileName);
          bAdd = true;
          if (outFile.exists())
            bAdd = false;
          else if (szFormName.length() > 0) {
        	  // If the file is found under the shorter name, useFormName stays false so that later
        	  // writes and deletes use that name. Otherwise the flag is set back to true.
        	  useFormName = false;
        	  fileName = getFileName();
              outFile = new File(contentDir, fileName);
              if (outFile.exists())
                  bAdd = false;
              else 
                useFormName = true;
          }
      } 
    } catch (Exception e) {
      // The failure is logged and swallowed, and bAdd keeps whatever value it had when the failure
      // occurred.
      System.err.println("[" + new java.util.Date() + "] " + e.toString());
      return;
    } 
  }

  public boolean checkAdd() {
    return bAdd;
  }

  public boolean equals(Object obj) {
    // Format, object type and content type do not take part in the comparison.
    if ((this.szContName.equals(((ContentEntry) obj).szContName)) && (this.szLanguageCd.equals(((ContentEntry) obj).szLanguageCd)) && (this.szFormName.equals(((ContentEntry) obj).szFormName)) && (this.szImageKeys.equals(((ContentEntry) obj).szImageKeys)) && (this.nVersionNum == ((ContentEntry) obj).nVersionNum))
      return true;
    else
      return false;
  }

  public int hashCode() {
    // Combines the fields compared by equals with bitwise OR, so equal entries get equal hash
    // codes.
    return this.szContName.hashCode() | this.szLanguageCd.hashCode() | this.szFormName.hashCode() | this.szImageKeys.hashCode() | this.nVersionNum;
  }

  // rewrites the first argument of each submitAction call to pass the document and the form name
  public String parseHTMLNetscape(String text) {
    String result = new String();

    int find = 0, pos = 0, findend;
    String x;

    do {
      // Each pass searches from pos, the end of the part already copied into result.
      find = text.indexOf("submitAction", pos);

      if (find != -1) {
        jsContentChanged = true;

        // find moves just past the opening parenthesis, and the text up to and including it is
        // copied unchanged.
        find = text.indexOf("(", find) + 1;

        result = result + text.substring(pos, find);

        pos = find;
        // The first argument runs from just after the parenthesis up to the next comma.
        findend = text.indexOf(",", pos);

        x = text.substring(pos, findend);

        // Examples: this.form becomes document, this.form.name. document.form1 contains form, so
        // it becomes document,document.form1.name. document.win0 becomes document,'win0' because
        // the 9 characters of document. are dropped. Any other argument, such as win0, is quoted
        // as document,'win0'.
        if (x.startsWith("this.f")) {
          result = result + "document, this.form.name";
        } else if (x.indexOf("form") != -1) {
          result = result + "document," + text.substring(pos,findend) + ".name";
        } else if (x.startsWith("document.")) {      
          result = result + "document,'" + text.substring(pos+9,findend) + "'";
        } else {
          result = result + "document,'" + text.substring(pos,findend) + "'";
        }
        // The comma and the rest of the call are copied on the next pass or by the final tail
        // copy.
        pos = findend;
      }
    } while (pos < text.length() && find != -1);

    // Copies the rest of the text after the last rewrite. With no match, the whole text comes back
    // unchanged.
    result = result + text.substring(pos,text.length());

    return result;
  }

  public void writeEntry(String contentDir, boolean bMakeACopy, int iversion, byte[] data, String text) throws IOException {
    // An entry whose version is -1 takes the caller's version before the file names are built, so
    // the check below then passes.
    if (this.nVersionNum == -1)
      this.nVersionNum = iversion;
    String fileNameNV = getFileNameNV();
    String fileName = getFileName();

    // Script files never get the unversioned copy.
    if (fileName.indexOf(".js") != -1)
      bMakeACopy = false;

    if (iversion == this.nVersionNum || this.nVersionNum == -1) {
      if (data != null) {
        // Content type 4 writes every nonzero byte and drops the zero bytes. Example: bytes 65, 0,
        // 66 are written as AB.
        if (m_eContentType == 4) {
          FileOutputStream outFileOutput = null;
          FileOutputStream outFileOutput2 = null;
          try {
            File outFile = new File(contentDir);

            if (!outFile.exists())
              outFile.mkdir();

            outFile = new File(contentDir, fileName);
            outFileOutput =  new FileOutputStream(outFile);
            File outFile2 = null;
            if (bMakeACopy) {
        		outFile2 = new File(contentDir, fileNameNV);
        		outFileOutput2 = new FileOutputStream(outFile2);
			}
            for (int i = 0; i < data.length; i++) {
              int c = data[i];
              if (c != 0) {
                outFileOutput.write((char) c);
                if (bMakeACopy)
                	outFileOutput2.write((char) c);
              }
            }
            // The streams are closed here and again in the finally block; closing twice is
            // harmless.
            outFileOutput.flush();
            outFileOutput.close();
            if (bMakeACopy) {
            	outFileOutput2.flush();
            	outFileOutput2.close();
            }
          } catch (Exception e) {
            System.err.println("[" + new java.util.Date() + "] " +e.toString());
            throw toIOException(e);
          } finally {
            closeQuietly(outFileOutput);
            closeQuietly(outFileOutput2);
          }
          // Returns so that the generic binary branch below does not write the file a second time.
          return;
        }
        FileOutputStream outFileOutput = null;
        FileOutputStream outFileOutput2 = null;
        try {
          File outFile = new File(contentDir);

          if (!outFile.exists())
            outFile.mkdir();

          outFile = new File(contentDir,fileName);
          outFileOutput =  new FileOutputStream(outFile);
          // Other content types write the array as it is, zero bytes included.
          outFileOutput.write(data);
          outFileOutput.flush();
          outFileOutput.close();
          if (bMakeACopy) {
              File outFile2 = new File(contentDir, fileNameNV);
              outFileOutput2 = new FileOutputStream(outFile2);
              outFileOutput2.write(data);
              outFileOutput2.flush();
              outFileOutput2.close();
          }
        } catch (Exception e) {
          throw toIOException(e);
        } finally {
          closeQuietly(outFileOutput);
          closeQuietly(outFileOutput2);
        }
      } else {
        // When data and text are both null, nothing is written.
        if (text == null)
          return;

        OutputStream fileOut = null;
        Writer writer = null;
        try {
          File outFile = new File(contentDir);

          if (!outFile.exists())
            outFile.mkdir();

          fileOut = new FileOutputStream(contentDir + "/" + fileName);
          int jsIndex = fileName.indexOf(".js");

          // Script files go through PSJavaScriptWriter and all other files through a plain UTF-8
          // writer.
          if (fileName.indexOf(".js") != -1)
            writer = new psft.pt8.io.PSJavaScriptWriter(fileOut, "UTF-8");
          else
            writer = new java.io.OutputStreamWriter(fileOut, "UTF-8");

          BufferedWriter bufWriter = new BufferedWriter(writer);
          // Calendar pages get their document.domain statement rewritten by fixupDocDomain.
          if (szContName.equalsIgnoreCase("PT_CALENDARPAGE") ||
        		  szContName.equalsIgnoreCase("PT_CALENDARPAGE_HIJRI"))
        	  text = fixupDocDomain(text);
          bufWriter.write(text);
          bufWriter.flush();
          // Closing the buffered writer also closes the writer beneath it.
          bufWriter.close();
          if (bMakeACopy) {
              fileOut = new FileOutputStream(contentDir + "/" + fileNameNV);
              if (fileName.indexOf(".js") != -1)
                writer = new psft.pt8.io.PSJavaScriptWriter(fileOut, "UTF-8");
              else
                writer = new java.io.OutputStreamWriter(fileOut, "UTF-8");
              bufWriter = new BufferedWriter(writer);
              // The text is already fixed up at this point, so this second call finds no statement
              // to change unless the statement appeared more than once.
              if (szContName.equalsIgnoreCase("PT_CALENDARPAGE") ||
            		  szContName.equalsIgnoreCase("PT_CALENDARPAGE_HIJRI"))
            	  text = fixupDocDomain(text);
              bufWriter.write(text);
              bufWriter.flush();
              bufWriter.close();
          }
          // For script files the text, already fixed up where that applies, is rewritten by
          // parseHTMLNetscape. Only if a submitAction call was found is it saved as a sibling
          // file, for example X_3.js becomes X_3_NS.js.
          if (jsIndex != -1) {
            text = parseHTMLNetscape(text);
            if (jsContentChanged) {
                String newfilename = fileName.substring(0,fileName.length()-3) + "_NS.js";
                fileOut = new FileOutputStream(contentDir + "/" + newfilename);
                writer = new psft.pt8.io.PSJavaScriptWriter(fileOut, "UTF-8");
                bufWriter = new BufferedWriter(writer);
                if (szContName.equalsIgnoreCase("PT_CALENDARPAGE") ||
                		szContName.equalsIgnoreCase("PT_CALENDARPAGE_HIJRI"))
                	text = fixupDocDomain(text);
                bufWriter.write(text);
                bufWriter.flush();
                bufWriter.close();
                // Reset so that the flag does not carry over to the next writeEntry call.
                jsContentChanged = false;
            }
          }
        } catch (Exception e) {
        	e.printStackTrace();
          throw toIOException(e);
        } finally {
          // Only the most recently opened file stream is closed here.
          closeQuietly(fileOut);
        }
      }
    }
  }

  public void deleteEntry(String contentDir) throws IOException {
    // Uses the current version and useFormName, so the name matches the one that writeEntry and
    // the constructor probe used.
    File file = new File(contentDir, getFileName());
    if (file.exists())
      file.delete();
  }

  public void clearImageData() {
    // A one-byte array keeps the length nonzero, so getFileName2 still picks the TMP extension
    // while the data itself is released.
    if (imageData.length != 0)
      imageData = new byte[1];
  }

  /**
   * IOExceptions pass through unchanged; any other exception is wrapped with itself as the cause.
   */
  private static IOException toIOException(Exception e) {
    if (e instanceof IOException)
      return (IOException) e;
    IOException ioe = new IOException(e.toString());
    ioe.initCause(e);
    return ioe;
  }

  /**
   * Ignores null and any failure to close.
   */
  private static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
      }
    }
  }

  private String fixupDocDomain(String text) {
	  String ret = text;
	  
	  //set the document domain to the authentication token domain, or drop the assignment if there is none
	  int startsAt = text.indexOf("document.domain = parent.document.domain;");
	  if (startsAt != -1) {
		  if (authTokenDomain != null && authTokenDomain.length() > 0) {
			  // substring(1) drops the first character of the domain. 41 is the length of the
			  // searched statement, so exactly that statement is replaced, and only its first
			  // occurrence is handled.
			  ret = text.substring(0, startsAt) 
				  		+ "document.domain = \"" + authTokenDomain.substring(1) + "\";"
				  		+ text.substring(startsAt + 41, text.length());
		  } else {
			  ret = text.substring(0, startsAt) 
				  		+ text.substring(startsAt + 41, text.length());		  		
		  }
	  }
	  
	  return ret;
  }

  public String getFileName() {
	  return getFileName2(true);
  }

  public String getFileNameNV() {
	  return getFileName2(false);
  }

  /**
   * Joins the parts with underscores in a fixed order: name, _P for calendar pages in the portal
   * with a token domain, language unless empty or ENG, form name, image keys, then version and
   * extension. Example: PT_CALENDARPAGE, language FRA, version 5, format html gives
   * PT_CALENDARPAGE_FRA_5.html, or PT_CALENDARPAGE_FRA.html without the version.
   */
  private String getFileName2(boolean withVerNo) {
    String strFileName = szContName;

    if (runningInPortal && authTokenDomain != null && authTokenDomain.length() > 0 &&
    		(szContName.equalsIgnoreCase("PT_CALENDARPAGE") ||
    		 szContName.equalsIgnoreCase("PT_CALENDARPAGE_HIJRI")))
        strFileName = strFileName + "_P";
    
    if (szLanguageCd.length() > 0 && !szLanguageCd.equalsIgnoreCase("ENG"))
      strFileName = strFileName + "_" + szLanguageCd;

    if (szFormName.length() > 0 && useFormName == true)
      strFileName = strFileName + "_" + szFormName;

    if (szImageKeys.length() > 0)
      strFileName = strFileName + "_" + szImageKeys;
    if (withVerNo)
    	strFileName = strFileName + "_" + nVersionNum + ".";
    else
    	strFileName = strFileName + ".";
    // Any image data gives the TMP extension whatever szContFmt holds.
    if (imageData.length != 0)
      strFileName = strFileName + "TMP";
    else
      strFileName = strFileName + szContFmt;

    return strFileName;
  }

  public void setContentType(int eType) {
    m_eContentType = eType;
  }

  public int getContentType() {
    return m_eContentType;
  }

  public int getVersion() {
    return nVersionNum;
  }

  public void setVersion(int i) {
    // The version is also compared by equals and hashed, so changing it changes the entry's file
    // name and hash.
    nVersionNum = i;
  }

  public void setUseFormName(boolean bSet) {
    useFormName = bSet;
  }
  
  public void setLanguage(String szLanguageCd) {
	  this.szLanguageCd = szLanguageCd;
  }
}
