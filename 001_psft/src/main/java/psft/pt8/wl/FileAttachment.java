package psft.pt8.wl;

import java.io.File;

class FileAttachment {
    
    private String dir;
    private String origfilename;
    private String sysfilename;
    private String type;

    FileAttachment(String dir, String filename, String sysfilename, String type) {
	this.dir = dir;
	this.origfilename = filename;
	this.sysfilename = sysfilename;
	this.type = type;
    }

    /**
     * Returns the content type of the file.
     *
     * @return a String  containing the content type of the file
     *     or <code>null</code> if the type is unknown
     */
    public String getContentType() {
	return type;
    }


    /**
     * Returns the original filename in the client's filesystem.
     *
     * @return a String  containing the original file name
     */
    public String getFileorigName() {
	return origfilename;
    }

    /**
     * Returns the filename of the file on the server.
     *
     * @return a String containing the file name stored on the server
     */
    public String getFilesystemName() {
	return sysfilename;
    }

    /**
     * Returns the uploaded file as stored on the server.
     *
     * @return the uploaded file, or null if no file was stored.
     */
    public File getFile() {
	if (dir != null && sysfilename != null)
	    return new File(new StringBuffer().append(dir).append(File.separator).append(sysfilename).toString());
	else
	    return null;
    }
}
