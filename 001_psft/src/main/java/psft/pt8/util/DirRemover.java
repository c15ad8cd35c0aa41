package psft.pt8.util;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * The constructor does all the work: it removes entries under dir last modified more than one day
 * ago.
 */
public class DirRemover {



        public DirRemover(String dir) throws IOException
        {
           File base = new File(dir);
           // list() returns null when dir is missing or is not a directory.
           String[] dirlist = base.list();

           //No residual PSFile installed?
           if(dirlist == null)
                return;

           int dircount = dirlist.length;

           Date d = new Date();
           // Now is taken once, so every entry is compared against the same moment.
           Calendar rightNow = Calendar.getInstance();

           long checktime = 0;
           Date olddate;

           Calendar fileTime = Calendar.getInstance();

           //Loop through the temporary directories.
           for (int i=0; i<dircount; i++)
           {
                //create a file instance with full path of directory
                File f = new File(dir + File.separator + dirlist[i]);
                // An entry that is a plain file yields a null list below and is itself deleted
                // once it is old enough.
                if (f != null)
                {
                    //get the date of the directory
                    checktime = f.lastModified();

                    //add one day to that date for comparison
                    olddate = new Date(checktime);
                    fileTime.setTime(olddate);
                    // Example: an entry modified at 09:00 on one day is removed after 09:00 the
                    // next day.
                    fileTime.add(Calendar.DAY_OF_YEAR, 1);

                    //If now is after the day modified + 1, then delete the files in the dir
                    if(rightNow.after(fileTime))
                    {
                        //List files in the directory
                        String[] subdirlist = f.list();

                        //relic file or empty directory, nothing to delete inside
                        if(subdirlist == null || subdirlist.length == 0)
                            ;

                        else
                        {
                            //delete all temporary files in directory
                            for(int j=0; j< subdirlist.length; j++)
                            {
                                // Only one level is emptied; a nested non-empty directory cannot
                                // be deleted, and failed deletes are ignored.
                                File dead = new File(dir + File.separator + dirlist[i] + File.separator + subdirlist[j]);
                                if(dead != null)
                                {
                                    dead.delete();
                                }
                            }
                        }

                        //delete the temporary psfile directory
                        f.delete();
                    }
                }

           }//end for
           return;

    }//end method

}
