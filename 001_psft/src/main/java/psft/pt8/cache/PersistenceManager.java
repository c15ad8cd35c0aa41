/*
 * Static helpers that write a key and a value to one file with Java serialization, read the value
 * back, delete the file, and build the file name from the key's hash code.
 */
package psft.pt8.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class PersistenceManager
{
   public static final String SER_FILE_EXT = "ser";
   
   public static void writeToDisk(String fileName, Object key, Object value) throws IOException
   {
       ObjectOutputStream out = null;
       // Holds the value's monitor while it is serialised, so other code synchronising on the same
       // object waits.
       synchronized(value)
       {
	   try
	   {
	       File file = new File(fileName);
	       out = new ObjectOutputStream(new FileOutputStream(file));
	       
	       System.out.println("PersistenceManager.writeToDisk(). Writing KEY= "+key.toString());
	       // The key is written before the value; readFromDisk relies on this order when it skips
	       // the first object.
	       out.writeObject(key);
	       System.out.println("PersistenceManager.writeToDisk(). Writing VALUE"+value.toString());
	       out.writeObject(value);
	   }
	   finally
	   {
	       if (out!=null)
	       {
		    try { out.flush(); }
		    finally { out.close(); }
	       }
	   }
       }
   }
   
   public static Object readFromDisk(String fileName) throws IOException, ClassNotFoundException
   {
	ObjectInputStream in = null;
	Object obj = null;
	
	try
	   {
	       FileInputStream fileIn = new FileInputStream(fileName);
	       try { in = new ObjectInputStream(fileIn); }
	       finally { if (in==null) fileIn.close(); }
	       in.readObject(); //throw away
	       obj = in.readObject();
	       
	   }
	   finally
	   {
	   	if (in!=null) in.close();
  	   }

	return obj;
   }
   
   
   
   public static void deleteFromDisk(String fileName) throws IOException
   {
       File file = new File(fileName);
       // Fails only when deletion failed and the file still exists, so a missing file is not an
       // error.
       if (!file.delete() && file.exists()) throw new IOException("Could not delete "+fileName);
   }
   
   //Utility methods
   
   public static String getFileName (Object key, String dirPath)
   {
       String separator = File.separator;
       // With directory cache and a key hash of 42 the name is cache, the platform separator, then
       // 42.ser. An empty or null directory, or one ending in a slash, gets no separator added.
       if (dirPath==null || dirPath.equals("") || dirPath.endsWith("/")) separator="";
       return (new StringBuffer(dirPath==null ? "" : dirPath).append(separator).append(key.hashCode()).append(".").append(SER_FILE_EXT).toString());
   }
   
}
