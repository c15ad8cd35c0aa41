package psft.pt8.util;

import java.io.File;
import java.util.Properties;

/**
 * Schedules a file and its directory for deletion after a time-to-live by handing itself to
 * FileRemoverImpl.
 */
public class FileRemover {

	public static boolean debug = false;
	
	private String pathToDelete;
	private String fileToDelete;
	private File file;	
	private File dir;
	protected long sleeptime;

    private static int tenminutes = 600 * 1000;
    private static int oneminute = 60 * 1000;
	
	private Properties sessionProp = null; 

	
	public FileRemover(String pathToDelete, String fileToDelete, String time) {
		
		
		this.pathToDelete = pathToDelete;
		this.fileToDelete = pathToDelete+File.separator+fileToDelete;
		file = new File(this.fileToDelete);
		dir = new File(pathToDelete);		

		// A missing file is never registered, so nothing is scheduled.
		if(!file.exists())
			return;
			
		Long viewFileTTL;
		if ( time != null ) {
			// A non-numeric time throws NumberFormatException from the constructor.
			viewFileTTL = new Long(time);
		}
		else
			viewFileTTL = new Long(0);

        if (FileRemover.debug) {
			System.out.print("viewFileTTL is ");
			System.out.println(viewFileTTL.longValue());
        }		

		if(viewFileTTL.longValue() > 0)
		{
			//ttl is given in seconds
			sleeptime = viewFileTTL.longValue() *1000;
		}

		else
		{
			//--------------
			//Formula:  #Sec = filesize/ (20 * 1024)
			//Since we are talking bytes here, taking the filesize in bytes and dividing
			//by number of bytes downloaded in a second.  By default, we use 20K bytes per second.
			//
			//*1000 millisecond
			sleeptime = (file.length()/ (20*1024));
			// Example: a 1,048,576-byte file gives 51 s by integer division, so 51,000 + 60,000 =
			// 111,000 ms.
			sleeptime = sleeptime*1000;
			//Minimum 1 sec
			if(sleeptime == 0)
				sleeptime = 1*1000;
			//Make a minute extra sleep time
			sleeptime = sleeptime + oneminute;
			//--------------
		}

      // add() turns this relative sleeptime into an absolute expiry time.
      FileRemoverImpl.add(this);
	}
		

    /**
     * Returns true only once both the file and the whole directory are gone; false leaves the
     * entry queued for a retry.
     */
    protected boolean removeFileNow() {

        if (file != null && file.exists()){
            if(FileRemoverImpl.debug)
				System.out.println("Deleting file: " + fileToDelete);
            file.delete();
            if (!file.exists())
                file = null;
        }

       if (dir != null && dir.exists()){
            if(FileRemoverImpl.debug)
				System.out.println("Deleting directory: " + pathToDelete);

			// Deletes the entire pathToDelete tree, not just fileToDelete.
			DeleteDirectory(dir);
            if (!dir.exists())
                dir = null;
       }

        if(file == null && dir == null)
            return true;
        else
            return false;
    }

	protected void DeleteDirectory(File theDir) {

		if(theDir == null) {
			return ;
		}

		if(theDir.exists()) { // Testing actual existence, not abstract filesystem.

			File[] fileList = theDir.listFiles();

			for(int i=0;fileList != null && i<fileList.length;i++) {
				if (fileList[i].isFile()) {
					fileList[i].delete();
				} else {
					DeleteDirectory(fileList[i]);
				}
			}
			theDir.delete(); // Delete the directory itself
			return;
		}

	}
}
