package psft.pt8.cache.memory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import psft.pt8.auth.PSAuthenticator;
import psft.pt8.cache.CacheConstants;
import psft.pt8.cache.CacheLogger;
import psft.pt8.cache.CacheUtil;
import psft.pt8.util.PIAContext;

/**
 * Pool of file channels used to store cache entries on disk. Each pool entry owns one cache file
 * and hands out ranges of it; entries are picked in round-robin order.
 */
public abstract class FileChannelPool implements CacheConstants {

  /**
   * Default pool size, which the noOfOpenCacheChannels property can replace in the static block
   * before the pool array is sized. The value must be at least 1, because it sizes the array and
   * is the divisor in getPoolEntry.
   */
  private static int NUMOFCHANNELS = 20;
  public static final String FILENAME = "cache";
  static PoolEntry[] pool;
  /**
   * Starts at 1, so the first request uses slot 1, and slot 0 is first used on request
   * NUMOFCHANNELS.
   */
  private static long numRequests = 1;
  public static final String ROOT =
      PIAContext.getPIAContext().getServletContext().getRealPath("/psftcache") + File.separator;
  
  static String dir = ROOT;
  static boolean inited = false;
  static int numTries = 0;
  public static final String CONFIGNUMCHANELS = "noOfOpenCacheChannels";

    static {
        // loadSettings runs at most 3 times in all. Each call counts a try, and inited becomes
        // true only once the discovery map is found.
        if (!inited && numTries < 3) {
            loadSettings();
        }
        
        if (CacheUtil.props != null) {
          String channelsProp = CacheUtil.props.getProperty(CONFIGNUMCHANELS);
          if (channelsProp != null) {
            try {
                // A non-numeric value is logged and the default stays.
                NUMOFCHANNELS = Integer.parseInt(channelsProp);
            } catch (Exception e) {
              CacheLogger.logException(FileChannelPool.class, null, 
                  "The specified "+CONFIGNUMCHANELS+" value is not a number.", "[STATIC_INITIALIZER]", e);
            }
          }
        }
        
        // The pool is sized once here; later changes to NUMOFCHANNELS do not resize it.
        pool = new PoolEntry[NUMOFCHANNELS];
    }




  /**
   * Synchronized so that advancing the counter and lazily creating a slot happen together for each
   * call. An entry whose init failed stays in its slot and is still returned; its getRange then
   * yields null.
   */
  public static synchronized PoolEntry getPoolEntry(){
          
      if(!inited && numTries<3){
          // Entries already created keep the directory they were built with. Only entries created
          // later see a dir extended here.
          loadSettings();
      }
      // Round robin example with 20 channels: requests 1 to 19 map to slots 1 to 19, request 20
      // maps to slot 0, and request 21 maps to slot 1.
      int next = new Long(numRequests%NUMOFCHANNELS).intValue();
      if(pool[next]==null){
          pool[next] = new PoolEntry(dir,next);
          pool[next].init();
      }  
      numRequests++;
      return pool[next];
  }
  
  
  /**
   * Appends the discovery listen address and listen port, when available from the
   * PSAuthenticator cache, to the directory where the cache files are stored.
   */
  private static void loadSettings() {
      //load the names from the discovery map and append them to dir--directory
      numTries++;
      Hashtable psCache = PSAuthenticator.getPSCacheHashTable();
      // Returning here leaves inited false, so the next getPoolEntry tries again while tries
      // remain.
      if(psCache==null) return;
      HashMap discoveryMap = (HashMap)psCache.get("discoveryMap");
      if(discoveryMap==null) return ;
      String listenAdd = (String)discoveryMap.get("ps.discovery.listenAddress");
      if(listenAdd !=null){
          dir = new StringBuffer(dir).append(listenAdd.replace('.','_')).append(File.separator).toString();
      }
      //get the listener port.
      String port = (String)discoveryMap.get("ps.discovery.listenPort");
      if(port !=null){
          dir = new StringBuffer(dir).append(port).append(File.separator).toString();
      }
      // Set even when the address or port is missing; dir then holds whichever parts were present.
      inited = true; 
  }
  /**
   * Returns null when the chosen entry is uninitialized or the range could not be created.
   */
  public static Range getRange(long size){
      PoolEntry entry = getPoolEntry();
      if(entry == null)return null;
      try{
            return  entry.getRange(size);
      }catch(IOException e){
          CacheLogger.logException(FileChannelPool.class,null, 
              new StringBuffer()
              .append("Error occurred while trying to create a range object of size")
              .append(size)
              .append(" from channel with id=")
              .append(entry.id).toString(), "[GETRANGE]", e);
        return null;
      }    
  }
  
  /**
   * Returns null for an id outside the pool and for an entry whose init failed. A slot not yet
   * created is also returned as null.
   */
  public static PoolEntry getPoolEntry(int id){
      if(id <0 || id >=pool.length)return null;
      if(pool[id]!=null && !pool[id].isInited()){
          return null;
      }   
      return pool[id];
  }
  
  
  
  public static class PoolEntry{
      int id;
      File cacheFile;
      RandomAccessFile f;
      FileChannel fc;
      String filePath;
      boolean inited = false;
      StringBuffer fileName;
      //end of file offset for this poolEntry---- the last byte handed out to a range.
      long EOF = -1;
      public PoolEntry(String filePath, int id){
          this.id = id;
          this.filePath = filePath;
          fileName = new StringBuffer(FILENAME).append("_").append(id);   
      }
      
      public int getId(){
          return id;
      }
      
      
      /**
       * Returns a fresh cache file under dir, retrying with a random suffix on failure.
       */
      private static File getCacheFile(File dir,StringBuffer fName, int noOfAttempts){
          File cacheFile = new File(dir,fName.toString());
          try{
          // An existing file is deleted and recreated, so no bytes from an earlier run are read
          // back as cache data. A missing file is left for RandomAccessFile to create in init.
          if(cacheFile.exists()){
              cacheFile.delete();
              cacheFile.createNewFile();
          } 
          }catch(IOException e){
              CacheLogger.logException(MemoryMappedFileManager.class,null,  new StringBuffer()
                  .append("Exception when deleting and then creating")
                  .append(cacheFile.getPath()).toString(),"[getCachefile]",e);
              // noOfAttempts starts at 0, so this gives up when attempt 4 fails, after five tries
              // in all.
              if(noOfAttempts>3){
              CacheLogger.logException(MemoryMappedFileManager.class,null,  new StringBuffer()
                      .append("Exception when deleting and then creating")
                      .append(cacheFile.getPath())
                      .append(".  Max number(3) of attempts have been reached.  Aborting, menu will not be cached on disk!!!").
                      toString(),"[getCachefile]",e);
                  return null;
              }
              int rand = new Random().nextInt();
              CacheLogger.logException(MemoryMappedFileManager.class,null,  new StringBuffer()
                  .append("Exception when deleting and then creating")
                  .append(cacheFile.getPath())
                  .append(".  Trying file name=")
                  .append(fName).append("_").append(rand).append(". ").toString(),"[getCachefile]",e);
                  // fName is the entry's own fileName buffer and is changed in place, so the
                  // suffix stays in that name.
                  cacheFile = getCacheFile(dir,fName.append("_").append(rand),noOfAttempts + 1);   
          }
          if(cacheFile != null){
              // make sure always to try to delete the file
              cacheFile.deleteOnExit(); 
          }   
          return cacheFile;
      }
     
      
      private void initCacheFile(File dir){
          cacheFile = getCacheFile(dir,fileName,0);
      }
      
      
      
      /**
       * Creates the cache directory and cache file and opens its channel. Does nothing
       * once initialized; if an error occurs the entry stays uninitialized and disk
       * caching through it is off.
       */
      public void init(){
          if(inited) return;
          try{
              File cacheDir = new File(filePath);
              cacheDir.mkdirs();
              initCacheFile(cacheDir);
              if(cacheFile==null){
              throw new RuntimeException("Unable to create cache file under dir="+filePath);
              }
              f = new RandomAccessFile(cacheFile,"rw");
              fc = f.getChannel();
              // The file was just recreated, so EOF is normally 0 here and the first range starts
              // at offset 1.
              EOF = fc.size();
              inited = true; 
          }
          catch(Exception e){
              CacheLogger.logException(getClass(),null, "[init]" +
                  "Exception Occurred. Disk caching for the manager with namespace=" +
                  filePath + " is hereby turned off. " + "Available Memory=" +
                  Runtime.getRuntime().freeMemory(),"[CONSTRUCTOR]",e);     
          }
      }
      
      
      public boolean isInited(){
          return inited;
      }
      
      /**
       * Synchronized so concurrent callers on one entry get ranges that do not overlap. Space is
       * only ever appended and never given back, so the file only grows.
       */
      public synchronized Range getRange(long size)throws IOException{
          if(!inited) return null;
          //create a new Range with the start set to EOF+1
          //and move the EOF past the range's capacity
          Range range = new Range(EOF+1,size,id);
              // Example: EOF 0 and size 100 give capacity 105, start 1 and a new EOF of 106; the
              // next range then starts at 107.
              EOF = EOF+1+range.capacity;
          return range;
      }
      public FileChannel getFileChannel(){
          return fc;
      }
      
      /**
       * Closes the file and removes it when the entry is collected.
       */
      public void finalize(){
          try{    
              if(f!=null)f.close();
              if(cacheFile!=null && cacheFile.exists())cacheFile.delete();
          }
          catch(Exception e){
              e.printStackTrace(System.out);
          }
      }
  }
  
}
