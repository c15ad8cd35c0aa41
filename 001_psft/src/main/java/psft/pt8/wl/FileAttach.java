package psft.pt8.wl;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.Randomizer;

public class FileAttach {
    
    private static boolean debug = false;

    private static final int DEFAULT_MAX_ATTACH_SIZE = 10260;
    private static final String NO_FILE = "/unknown";

    private PSHttpServletRequest req;
    private File dir;
    private String saveDirectory;
    private int maxSize;
    private int totalLines;
    private int totalParams;
    private String subDir;

    private String errormsg;
    private String checkNum;
    private HttpSession session;
    private Properties icSessionProp;

    private boolean bError=false;

    // name -> Vector of String values
    private Hashtable parameters = new Hashtable();

    // name -> FileAttachment
    private Hashtable files = new Hashtable();
    
    private String firstFile = null;
    
    // set when the uploaded file fails the checks after reading

    public boolean bTooBig = false;
    public boolean bTooSmall = false;
    public boolean bInvalidFile = false;//set when no file name was received

    /**
     * Constructs a new FileAttach instance to handle the upload.  This constructor
     * will read the input stream from the request HttpServletRequest.
     * @param request The servlet request.
     * @param session same session property from request
     * @param icSessionProp PeopleCode User session property, (ICSession) 
     * @exception IllegalArgumentException if the request is null or the save directory is not writable
     * @exception IOException if problems occur during reading from/writing to the network/disk
     */
    public FileAttach(PSHttpServletRequest request,
		      HttpSession session,
		      Properties icSessionProp)
    throws IOException, ServletException {
	this(request, session, icSessionProp,
	     DEFAULT_MAX_ATTACH_SIZE);
    }

    /**
     * Constructs a new FileAttach instance to handle the upload.  This constructor
     * will read the input stream from the request HttpServletRequest.
     * @param maxPostSize Maximum number of bytes for request.
     * @param request The servlet request.
     * @param session same session property from request
     * @param icSessionProp PeopleCode User session property, (ICSession) 
     * @exception IllegalArgumentException if the request is null or the save directory is not writable
     * @exception IOException if problems occur during reading from/writing to the network/disk
     */
    public FileAttach(PSHttpServletRequest request, HttpSession session,
		      Properties icSessionProp, int maxPostSize)
    throws IOException, ServletException {
	this.icSessionProp = icSessionProp;
	this.session = session;
	if (request == null) {
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "118"));
	    throw new IllegalArgumentException(errormsg);
	}
	totalLines = 0;
	totalParams = 0;
	maxSize = maxPostSize;
	req = request;
	saveDirectory = new String(request.getPathTranslated());
	String psHome, psHomeTemp;
	psHomeTemp = PSHttpUtil.getCurrpsHome(request);
	if (psHomeTemp.startsWith("/")) {
	    psHome = new StringBuffer().append(File.separator).append(
		  psHomeTemp.substring(1, psHomeTemp.length())).toString();
	} else {
	    psHome = psHomeTemp;
	}
	psHome = PSHttpUtil.getPSHomePrefix(psHome);
	int psHomeIndex = 0;
	psHome = new StringBuffer().append(psHome).append("_").toString();
	psHomeIndex = saveDirectory.lastIndexOf(psHome);
	if (psHomeIndex != -1 )
	saveDirectory = saveDirectory.substring(0, psHomeIndex + 
		    psHome.length() -1 );
	saveDirectory = new StringBuffer().append(
		    saveDirectory).append(File.separator).append("psft").
		    append(File.separator).append("U").toString();
	subDir = new String(new StringBuffer().append(File.separator).append(
		  "psft").append(File.separator).append("V").toString());

	Randomizer r = new Randomizer();
	Integer x = new Integer(r.nextInt());
	saveDirectory = new StringBuffer().append(saveDirectory).append(
		  x.toString()).toString();

	subDir = new StringBuffer().append(subDir).append(x.toString()).
		    toString();
	dir = new java.io.File(saveDirectory);
	dir.mkdirs();

	if (!dir.isDirectory()) {
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "119"));
	    throw new IllegalArgumentException(errormsg);
	}
	if (!dir.canWrite()) {
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "119"));
	    throw new IllegalArgumentException(errormsg);
	}

	try {
           readRequest();
        } catch (Exception exx) {
          bError = true; 
        } finally {
              //validate the saved file, including a zero byte file,
              //and remove it if anything is wrong

            String sdir;
            if( ((sdir = getSaveDirectory()) == null)|| (sdir.length() == 0) ) {
                if (debug) System.out.println("Save directory is null or dir length is 0");
                    bError = true;
            }

            String sfile;
            if( ((sfile = getFilesystemName("#ICOrigFileName")) == null) || 
                    (sfile.length() == 0) )   {
                            bInvalidFile = true;
                            if (debug) System.out.println("File name is null or length is 0");
                            bError = true;
            }

                if (!bError)
                {
                        java.io.File f = new File(getSaveDirectory(), getFilesystemName("#ICOrigFileName"));
                        if (f != null && f.exists()) {
                        if (f.length() == 0) {
                                bTooSmall = true;
                                if (debug) System.out.println("file length is 0");
                            bError = true;
                        }
                        } else {
                        if (debug) System.out.println("file  is null or doesn't exit");
                        bError = true;
                        }       
                }

                if (bError)
                {
                        if (debug) System.out.println("ERROR OCCURED AND WE'RE CLEANING UP");
                        cleanup();
                        bError = false;
                }
            }

    }

    /**
     * Returns an Enumeration of Strings containing the names
     * of the parameters contained in this request.
     * @return Enumeration of Strings containing the names 
     *         of the parameters contained in this request.
     */
    public Enumeration getParameterNames() {
	return parameters.keys();
    }
    
    /**
     * Returns an Enumeration of the parameter names of the file parts
     * contained in this multipart request.
     * @return Enumeration of Strings naming the file parts.
     */
    public Enumeration getFileNames() {
	return files.keys();
    }

    /**
     * Returns the number of file parts.
     * @return the number of file parts.
     */
    public int getFileCount() {
	    return files.size();
    }

    /**
     * Returns the value of the named parameter as a String, or null if
     * the parameter was not sent or was sent without a value.
     * If the parameter has multiple values, only the last one is returned.
     * @param name the parameter name.
     * @return String the parameter value.
     */
    public String getParameter(String name) {
	    try {
	        Vector values = (Vector) parameters.get(name);
	        if (values == null || values.size() == 0) {
		        return null;
	        }
	        String value = (String) values.elementAt(values.size() - 1);
	        return value;
	    }
	    catch (Exception e) {
	        return null;
	    }
    }

    /**
     * Returns the values of the named parameter as a String array, or null if
     * the parameter was not sent.  The array has one entry for each parameter
     * field sent.  If any field was sent without a value that entry is stored
     * in the array as a null.  A single value is returned as a one-element array.
     * @param name the parameter name.
     * @return String[] the parameter values.
     */
    public String[] getParameterValues(String name) {
	try {
	    Vector values = (Vector)parameters.get(name);
	    if (values == null || values.size() == 0) {
		return null;
	    }
	    String[] valuesArray = new String[values.size()];
	    values.copyInto(valuesArray);
	    return valuesArray;
	}
	catch (Exception e) {
	    return null;
	}
      }

    /** 
     * Returns the original name of the file uploaded in this request,
     * or null if the named file was not included in the request or
     * was included but no file was selected.
     *
     * <p> Note: This method assumes that the file
     * has already been read, typically using {@link readRequest}.
     *
     * @param name the parameter name.
     * @return the original filename.
     */
    public String getFileorigName(String name) {
	try {
	    FileAttachment file = (FileAttachment) files.get(name);
	    return file.getFileorigName ();
	}
	catch (Exception e) {
	    return null;
	}
    }

    /** 
     * Returns the filesystem name of the uploaded file
     * with the specified parameter name,
     * or null if the named file was not included in the request or
     * was included but no file was selected.
     *
     * <p> Note: This method assumes that the file
     * has already been read, typically using {@link readRequest}.
     *
     * @param name the parameter name.
     * @return the filesystem name.
     */
    public String getFilesystemName(String name)
    {
	try {
	    FileAttachment file = (FileAttachment) files.get(name);
	    return file.getFilesystemName ();
	}
	catch (Exception e) {
	    return null;
	}
    }

    /**
     * Returns the content-type of the uploaded file
     * with the specified parameter name,
     * or null if the named file was not included in the request or
     * was included but no file was selected.
     *
     * <p> Note: This method assumes that the file
     * has already been read, typically using {@link readRequest}.
     *
     * @param name the parameter name.
     * @return the content type.
     */
    public String getContentType(String name) {
	try {
	    FileAttachment file = (FileAttachment) files.get(name);
	    return file.getContentType ();
	}
	catch (Exception e) {
	    return null;
	}
    }

    /**
     * Returns the named file.
     * @return the named file.
     */
    public java.io.File getFile(String name) {
	try {
	    FileAttachment file = (FileAttachment) files.get(name);
	    return file.getFile ();
	}
	catch (Exception e) {
	    return null;
	}
    }

    protected void readRequest() throws IOException, ServletException {

	IPSPerf perf   = null;
	IPSPerfTransInst perfTransInst = null;
	IPSPerfContexts ctx = null;
	IPSPerfParams params = null;
	String perfExtraData=null;
	int perfStatus = 3;

	try {

	String type;

	if ((perf = PIAPerfUtil.getPSPerf(req, icSessionProp)) != null) 
    {
		IPSPerfTrans perfTrans;
		perfTrans = perf.newTransaction(1, 114, 20);
		ctx  = perfTrans.newContexts();
		params = perfTrans.newParams();

		ctx.set(0, 3,
				req.getSession(false).getId());
		ctx.set(1, 2,
				req.getRemoteAddr());
		perfTransInst = perfTrans.start(null, ctx, perfExtraData);
	}	


	// Ensure the correct content type
	type = req.getHeader("Content-Type");
	if (type == null || !type.toLowerCase().startsWith( "multipart/form-data" )) {
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "122"));
	    throw new IOException(errormsg);
	}

	// Get the content length
	int length = req.getContentLength();

	if (params != null) 
	{
	    params.setGauge(0, length);
	}

	// Get the boundary string; it's included in the content type.
	// Should look something like "------------------------12012133613061"
	String boundary = extractBoundary(type);
	if (boundary == null) {
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "122"));
	    throw new IOException(errormsg);
	}

	// check for WSRP request
	//else we'll assume PT
	String queryString = req.getQueryString();
	if(queryString != null) {
	    if (queryString.indexOf("PortletTechnology=WSRP") != -1)
	    {
		       Vector gotta = new Vector();
		       gotta.add(new String("WSRP"));
		       parameters.put("PortletTechnology", gotta);
	    }
	}
	MultipartInputStreamHandler in =
	    new MultipartInputStreamHandler (req.getInputStream(), length);
	String line = in.readLine();
	if (line == null ) {
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "122"));
	    throw new IOException(errormsg);
	}

	// Verify that the first line is the boundary
	if (!line.startsWith (boundary)) {
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "122"));
	    throw new IOException(errormsg);
	}


	// Read each part
	boolean done = false;
	while (!done) {
	    done = readNextPart(in, boundary);
	}


	if(params != null && ctx != null && firstFile != null) {
	    perfStatus = 1;
	    
	    params.setNumeric(1, getFileCount());
	    ctx.set(2, 5, firstFile);

	    StringBuffer temp = new StringBuffer();
	    Enumeration e = getFileNames();
        while(e.hasMoreElements()) {
            String file = getFileorigName((String)e.nextElement());
            if(file != null) { 
                temp.append(file).append(',');
            }
        } 
	    perfExtraData = temp.toString();	    
	    
	}

      }
    finally    
    {
      if (perfTransInst != null) 
      {
	    perfTransInst.stop(perfStatus, params, ctx, perfExtraData);
      }
    }

    }

    public int getLines() {
	return totalLines;
    }

    public int getNumParams() {
	return totalParams;
    }
	
    protected boolean readNextPart(MultipartInputStreamHandler in, String boundary) throws IOException, ServletException {

	String line = in.readLine();
	if (line == null) {
	    // No parts left, we're done
	    return true;
	}
	else if (line.length() == 0) {
	    // An empty line is treated as the end.
	    return true;
	}

	// Parse the content-disposition line
	String[] dispInfo = extractDispositionInfo (line);
	String disposition = dispInfo[0];
	String name = dispInfo[1];
	String filename = dispInfo[2];

	// Get the content type, or null if none specified
	line = in.readLine();
	if (line == null) {
	    // No parts left, we're done
	    return true;
	}
	String contentType = extractContentType(line);
	if (contentType != null) {
	    // Eat the empty line
	    line = in.readLine();
	    if (line == null || line.length() > 0) { // line should be empty
		errormsg = new String(
			PSHttpUtil.getError(icSessionProp, session, "122"));
		throw new IOException(errormsg);
	    }
	}
	else {
	    contentType = "application/octet-stream";
	}

	if (filename != null) {
	    // It's a file part; build the name used on the server,
	    // writing non-ASCII characters as 4 hex digits
	    if (firstFile == null && !NO_FILE.equals(filename))
		firstFile = filename;
	    
	    int nextChar = 0;
	    int len = filename.length();
	    char[] cbuf = new char[len];
	    char[] outbuf = new char[len * 4];
	    filename.getChars(0, 0+len, cbuf, 0);
	    int end = len;
	    
	    for(int ci=0; ci<end; ci++) {
               char currChar = cbuf[ci];
               if(currChar > 127) {
                   String hex = Integer.toHexString(currChar);
                   int hexLen = 4-hex.length();
                   for(int i=0; i<hexLen; i++)
                       outbuf[nextChar++] = '0';
                   for(int i=0; i<hex.length(); i++)
                       outbuf[nextChar++] = hex.charAt(i);
               } else
                   outbuf[nextChar++] = currChar;
	    }

	    String sysfilename = new String(outbuf, 0, nextChar);
	
	if (sysfilename.length() > 128)
	{
	    String oldsysfilename = sysfilename;
	    sysfilename = oldsysfilename.substring(0, 126);
	}

	    readAndSaveFile(in, boundary, sysfilename,  contentType);

	    if (filename.equals(NO_FILE))
		files.put(name, new FileAttachment(null, null, null, null));
	    else
		files.put(name, new FileAttachment(dir.toString(), filename, sysfilename, contentType));
	}
	else
	{
	    // It's a parameter part, add it to the vector of values
	    String value = readParameter(in, boundary);
	    if (value.equals("")) {
		value = null;
	    }
	    Vector existingValues = (Vector)parameters.get(name);
	    if (existingValues == null) {
		existingValues = new Vector();
		parameters.put(name, existingValues);
	    }

	    totalParams++;
	    existingValues.addElement(value);
	    
	    if (name.equals("maxfilesize"))
	    {
		    Integer iLimit = new Integer(value);
		    // check against the request content length, not the file size
		    if ( iLimit.intValue() > 0 && req.getContentLength() > 
			    1024 * iLimit.intValue())
		    {
		        bTooBig = true;
		        return true;
		    }
	    }
	    
	    if (name.equals("checknum"))
	    {
		    putCheckNum(value);	  
	    }
	}
	return false;
    }

    public void putCheckNum(String value)
    {
	checkNum = value;
    }

    public String getCheckNum()
    {

	return checkNum;
    }
    
    protected String readParameter(MultipartInputStreamHandler in, String boundary) throws IOException {

	StringBuffer sbuf = new StringBuffer();
	String line;
	while ((line = in.readLine()) != null) {
	    if (line.startsWith(boundary)) {
		break;
	    }
	    sbuf.append(new StringBuffer().append(line).append("\r\n").toString());
	}
	if (sbuf.length() == 0) {
	    return null;
	}
	sbuf.setLength(sbuf.length() - 2);

	return sbuf.toString();
    }

    protected void readAndSaveFile(MultipartInputStreamHandler in, String boundary, String filename, String contentType) throws IOException {

	OutputStream out;
	if (filename.equals(NO_FILE)) {
	    out = new ByteArrayOutputStream();
	}
	else if (contentType.equals("application/x-macbinary")) {
	    java.io.File f = new File(new StringBuffer().append(dir).append(File.separator).append(filename).toString());
	    out = new MacBinaryDecoderOutputStream(
		  new BufferedOutputStream(
		  new FileOutputStream(f),
		  8 * 1024));// 8K
	}
	else {
	    java.io.File f = new File(new StringBuffer().append(dir).append(File.separator).append(filename).toString());
	    out = new BufferedOutputStream(
		  new FileOutputStream(f),
		  8 * 1024);// 8K
	}

	byte[] bbuf = new byte[100 * 1024]; // 100K
	int len;
	boolean rnflag = false;
	try {
	while ((len = in.readFile(bbuf, 0, bbuf.length)) != -1) {

	    // check for boundary
	    if (len > 2 && bbuf[0] == '-' && bbuf[1] == '-') {
		String line = new String(bbuf, 0, len, "UTF-8");
		if (line.startsWith(boundary)) {
		    break;
		}
	    }
	    if (rnflag) { //Last readline() got rn at end of buffer
	        out.write('\r');
	        out.write('\n');
	        rnflag = false;
	    }
	    
	    totalLines++;

	    // Avoid the last rn in this part of the buffer
	    if (len >= 2 && bbuf[len-2] == '\r' && bbuf[len-1] == '\n') {
		out.write(bbuf, 0, len-2);
	    	rnflag = true;
	    } else {
		out.write(bbuf, 0, len);
	    }

	}
	out.flush();
	} finally {
	out.close();
	}

    }

    /**
     * Extracts and returns the boundary token from a line.
     */
    private String extractBoundary(String line) {
	int index = line.lastIndexOf("boundary=");
	if (index == -1) {
	    return null;
	}
	String boundary = line.substring(index + 9);	// 9 for "boundary="
	boundary = new StringBuffer().append("--").append(boundary).toString();
	return boundary;
    }

    /**
     * Extracts and returns disposition info from a line, as a String array
     * with elements: disposition, name, filename.  Throws an IOException
     * if the line is malformatted.
     */
    private String[] extractDispositionInfo (String line) throws IOException, ServletException {


	// Return the line's data as an array: disposition, name, filename
	String[] retval = new String[3];

	// Convert the line to a lowercase string.
	// Keep the original line for variable names.
	String origline = line;
	line = origline.toLowerCase();

	// Get the content disposition, should be "form-data"
	int start = line.indexOf("content-disposition: ");
	int end = line.indexOf (";");
	if (start == -1 || end == -1) {
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "122"));
	    throw new IOException(errormsg);
	}
	String disposition = line.substring (start + 21, end);
	if (!disposition.equals ("form-data")) {
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "122"));
	    throw new IOException(errormsg);
	}

	// Get the field name
	start = line.indexOf ("name=\"", end);	// start at last semicolon
	end = line.indexOf ("\"", start+7);	// skip name=\"
	if (start == -1 || end == -1) {
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "122"));
	    throw new IOException(errormsg);
	}
	String name = origline.substring (start+6, end);

	// Get the filename, if given
	String filename = null;
	start = line.indexOf ("filename=\"", end+2);	// start after name
	end = line.indexOf ("\"", start+10);	// skip filename=\"
	if (start != -1 && end != -1) {		// note the !=
	    filename = origline.substring (start+10, end);

	    // Strip any client path
	    if (filename.indexOf('/') > -1) {
		filename = filename.substring(filename.lastIndexOf('/') + 1);
	    }
	    if (filename.indexOf('\\') > -1) {
		filename = filename.substring(filename.lastIndexOf('\\') + 1);
	    }
	    
	    //Make sure we have a file here
	    if (filename.equals("")) {
		filename = NO_FILE;
	    }
	}

	
	//Replace characters not allowed in the file name
	if (filename != null) {
	filename = filename.replace(' ','_');
	filename = filename.replace(';','_');
	filename = filename.replace('+','_');
	filename = filename.replace('%','_');
	filename = filename.replace('&','_');
	filename = filename.replace('\'','_');
	filename = filename.replace('!','_');
	filename = filename.replace('@','_');		    
	filename = filename.replace('#','_');		    
	filename = filename.replace('$','_');		    
	}		    

	// Return a String array: disposition, name, filename
	retval[0] = disposition;
	retval[1] = name;
	retval[2] = filename;
	return retval;
    }

    /**
     * Extracts and returns the content type from a line, or null if the
     * line was empty.  Throws an IOException if the line is malformatted.
     */
    private String extractContentType (String line) throws IOException, ServletException {
	String contentType = null;

	// Convert the line to a lowercase string
	String origline = line;
	line = origline.toLowerCase ();

	if (line.startsWith ("content-type")) {
	    // the content type starts after the first space
	    int start = line.indexOf (" ");
	    if (start == -1) {
		errormsg = new String(
			PSHttpUtil.getError(icSessionProp, session, "122"));
		throw new IOException(errormsg);
	    }
	    contentType = line.substring (start+1);
	}
	else if (line.length() != 0) {	// no content type, so should be empty
	    errormsg = new String(
		    PSHttpUtil.getError(icSessionProp, session, "122"));
	    throw new IOException(errormsg);
	}

	return contentType;
    }

    public File getFileAttachment() {
		
	java.io.File f;
	String sdir;
	if( ((sdir = getSaveDirectory()) == null)|| (sdir.length() == 0) )
	    {
		if (debug) System.out.println("Save directory is null or dir length is 0");
		return null;
	    }
	
	String sfile;
	if( ((sfile = getFilesystemName("#ICOrigFileName")) == null) || 
		(sfile.length() == 0) ) 
	    {
		if (debug) System.out.println("File name is null or length is 0");
		return null;
	    }

	f = new java.io.File(getSaveDirectory(), getFilesystemName("#ICOrigFileName"));
	if (f == null)
	    return null;
	if (!f.exists())
	    return null;
			
	return f;

    }

    public String getSaveDirectory()
    {

	return saveDirectory;
    }

    public int getFilesize()
    {

	return req.getContentLength();
    }
	    
    public int getAction()
    {
	String sAction = getParameter("action");

	int nAction = Integer.parseInt(sAction);

	return nAction;
    }

    public void cleanup()
    {
	java.io.File doomed = getFileAttachment();
	if (doomed != null && doomed.exists())
	{
	    doomed.delete();
	}

	dir = null;

    }
}
