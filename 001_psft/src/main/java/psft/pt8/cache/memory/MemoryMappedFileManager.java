/*
 * Turns cached objects into bytes with Java serialization and keeps them in ranges of the shared
 * cache files that FileChannelPool hands out. store serializes the value and asks the inner
 * SpaceManager for a Range keyed by the directory, namespace and canonical id, then writes the
 * bytes at that range's start through the pool entry's FileChannel. get finds the range without
 * creating one, reads it back and deserializes it. init must run first, or store returns false,
 * get returns null and delete does nothing. The range map belongs to each manager, while the pool
 * entries and their files are static and shared by all managers.
 */
package psft.pt8.cache.memory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Random;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheLogger;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.util.NameSpace;
import psft.pt8.util.Path;

/**
 * 
 * Stores serialized cache objects in ranges of the files handed out by FileChannelPool.
 *
 */
public class MemoryMappedFileManager extends MemoryManager {
    String dir = ROOT;
    public static final String STAT_FILE = "cachestats.log";
    NameSpace ns;
    SpaceManager mgr;
    boolean inited = false;
    public void init(NameSpace ns){
        if(inited) return;
        mgr = new SpaceManager();
        inited = true;
    }

    /**
     * Builds the range map key by plain concatenation, with no separator between dir, namespace
     * and canonical id; a null namespace adds nothing, so the key is just dir followed by the id.
     */
    static String getPathAsString(String dir, HierCacheKey key, NameSpace ns){
    	String nsName = "";
        if(ns != null){
        	nsName = ns.toString();
        }
       return new StringBuffer(dir).append(nsName).append(key.getCanonicalId()).toString();
    }

    /**
     * FileChannelPool.getPoolEntry(int) gives null for an id outside the pool or an entry that
     * failed init, and then nothing is written. The positional write leaves the channel position
     * alone, so writes to different ranges do not depend on each other's order.
     */
    void writeBytes(Range range, byte[] bytes)throws IOException{
        FileChannelPool.PoolEntry pe = FileChannelPool.getPoolEntry(range.channelId);
        if(pe==null) return;
        FileChannel fc = pe.getFileChannel();
        fc.write(ByteBuffer.wrap(bytes), range.start);
    }
        
    /**
     * The buffer is range.size long, but only the i bytes actually read are copied out; a read of
     * 0 or -1 (past end of file) gives null.
     */
    byte[] getBytes(Range range)throws IOException{
        ByteBuffer buf = ByteBuffer.allocate(new Long(range.size).intValue());
        FileChannelPool.PoolEntry pe = FileChannelPool.getPoolEntry(range.channelId);
        if(pe==null) return null;
        FileChannel fc = pe.getFileChannel();
        int i =  fc.read(buf,range.start);
        if(i<=0){
            return null;
        }
        byte[] b = new byte[i];
        //rewind the buffer so that get() reads from the beginning; the read
        //left the position at the end of the data.
        buf.rewind();
        buf.get(b);
        return b;
    }
    
	/**
	 * Returns true only after the bytes are written and the range is marked valid; a null object,
	 * empty serialized output or any exception gives false.
	 */
	public boolean store(HierCacheKey key, NameSpace ns, Cache value) {
	    if(!inited) return false;
	    long start = System.currentTimeMillis();
        Object obj = value.getObject();
        if (obj == null) {
            return false;
        }
        ObjectOutputStream out = null;  
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
    		try{	    	
    	        out = new ObjectOutputStream(new BufferedOutputStream(bout));
    	        out.writeObject(obj);
                out.flush();
                // The stream is closed before toByteArray so the BufferedOutputStream's pending
                // bytes reach bout; without it the array could be short or empty.
                out.close();
    	        byte[] bytes = bout.toByteArray();
    	        if(bytes==null || bytes.length==0) return false;
    	            // With create=true an existing range is reused when its capacity is above
    	            // bytes.length; otherwise a fresh range is taken from the pool and replaces
    	            // the old mapping.
    	            Range range = mgr.getRange(dir, key, ns, bytes, true);
    	            writeBytes(range,bytes);
    	            range.isValid = true;
    	          long end = System.currentTimeMillis();
    	          CacheLogger.logTimeStatistic(getClass(), key, start, end, "[STORE]");
    	        return true;
    		} catch(Exception e){
    		    CacheLogger.logException(getClass(),key, new StringBuffer()
    		        .append("Exception Occurred; Available Memory=")
    		        .append(Runtime.getRuntime().freeMemory())
    		        .toString(),"[STORE]",e);	    		    	
    	    }
    		
    		return false;			
	}

	/**
	 * Looks up the range without creating one; a missing or invalid range gives null, and so does
	 * a failed read or deserialization, which is also logged.
	 */
	public Object get(HierCacheKey key, NameSpace ns) {
	    if(!inited) return null;
	    ByteArrayInputStream bis = null;
	    byte[] bytes = null;
	    Range range = null;
	    long start = System.currentTimeMillis();
        try {
        	range = mgr.getRange(dir, key, ns, null,false);
        	if(range == null||!range.isValid) return null;
            bytes = getBytes(range);
            
            if(bytes == null){
                if(DEBUGCACHE) System.out.println("Found the range but the cache is not there.");
            	return null;
            }
            bis =
                new ByteArrayInputStream(bytes);
            BufferedInputStream bus = new BufferedInputStream(bis);
            ObjectInputStream in = new ObjectInputStream(bus);
            Object obj = in.readObject();
            long end = System.currentTimeMillis();
            CacheLogger.logTimeStatistic(getClass(), key, start, end, "[GET]");
            return obj;
        } catch(Exception e){
            CacheLogger.logException(getClass(),key, new StringBuffer()
                .append("Exception Occurred. Range=")
                .append(range)
                .append("; ")
                .append("Available Memory=")
                .append(Runtime.getRuntime().freeMemory())
                .toString(),"[GET]",e);	
        		return null;
        }
	}

	
	/**
	 * Only the mapping is removed; the bytes stay in the file, and later gets return null because
	 * no range is found.
	 */
	public void delete(HierCacheKey key, NameSpace ns){
	    if(!inited ||key==null){
	        return;
	    }
    		 try{
    			    mgr.removeRange(dir, key, ns);
    		 } catch(Exception e){
    	         CacheLogger.logException(getClass(),key, new StringBuffer()
    	             .append("Exception Occurred; Available Memory=")
    	             .append(Runtime.getRuntime().freeMemory())
    	             .toString(),"[DELETE]",e);		        		
    		 }
	}

	public StringBuffer debugXML(){
	    if(!inited) return new StringBuffer();
        return 
         new StringBuffer("<RANGEMAP>\n").append(mgr.toString()).append("\n</RANGEMAP>\n");
	    
	}
   
	/**
	 * Maps each path key string to its Range; every read and change locks the map object itself,
	 * so lookup and replacement happen as one step.
	 */
	class SpaceManager{
	    HashMap rangeMap;
	    SpaceManager(){
	        rangeMap = new HashMap(100); 
	    }
	    
	    /**
	     * The constructor already fills rangeMap, so the lazy creation here only matters if the
	     * field is null.
	     */
	    synchronized HashMap getRangeMap(){
	        if(rangeMap==null){
	            rangeMap = new HashMap(100);
	        }
	        return rangeMap;
	    }
	    
	    Range getRange(String dir, HierCacheKey key, NameSpace ns, byte[] bytes, boolean create)throws IOException{
	        // A size of -1 stands for a lookup; with create=false it is never compared against a
	        // capacity.
	        int size = -1;
	        if(bytes != null) size = bytes.length; 
	        return getRange(getPathAsString(dir, key, ns),size,create);
	    }
	    
	    void removeRange(String dir, HierCacheKey key, NameSpace ns){
	        HashMap rangeMap = getRangeMap();
	        synchronized(rangeMap){
	            rangeMap.remove(getPathAsString(dir, key, ns));
	        }
	    }

	   
	    
	    /**
	     * 
	     * @param uKey
	     * @param size
	     * @param create
	     * @return the range object
	     * @throws IOException
	     */
	    Range getRange(String uKey, long size,boolean create)throws IOException{
	    	 HashMap rangeMap = getRangeMap();
	    	    synchronized(rangeMap){ 
			       Range range = (Range)rangeMap.get(uKey);
			        if(!create){    
			        	return range;
			        }
			        // Example: a range stored with size 1000 has capacity 1050, so a 1040-byte
			        // value reuses it with size set to 1040, while a 1050-byte value gets a new
			        // range at the pool's end of file and the old space is left unused.
			        if(size>0 && (range==null || !range.satisfies(size))){
			                range = FileChannelPool.getRange(size);
			                rangeMap.put(uKey,range);
			        }
			        else{
			            //reuse the existing range.
			            range.size =size;
			        }
			        return range;
	   		}
	    }
	    /**
	     * Prints the whole map under its lock; debugXML wraps this in RANGEMAP tags.
	     */
	    public String toString(){
	    	HashMap rangeMap = getRangeMap();
	    	synchronized(rangeMap){
	    	    return rangeMap.toString();
	    	}
	    }
	}
	
	/**
	 * Manual driver: runs 100 store-and-get rounds as a warm-up, then times 1000 more with a
	 * string that grows by the loop index each round, printing free memory and the elapsed
	 * milliseconds.
	 */
	public static void main(String[] argv){
	    
	   
		NameSpace ns1 = new NameSpace();
		ns1.addToPath("test1");
	       MemoryMappedFileManager mgr = new MemoryMappedFileManager();
	    	mgr.init(ns1);
	    	
		  System.out.println(new StringBuffer()
                  .append("FREE MEMORY=")
                  .append(Runtime.getRuntime().freeMemory()).toString());
		StringBuffer b = new StringBuffer("ababababababababcbcb");
	    
	    
	    for(int i=0;i<400;i++){
    	     b.append("akljhdslahdiuwcbdsjbcjsbdjc");
	    }
	    for(int i=0;i<100;i++){
			  testStoreAndGet(mgr,"MemoryMappedFileManager.SetAndGet.SingleThreaded.Test."+i,b.append(i).toString());
	    	}
	  long startTime = System.currentTimeMillis();
      for(int i=0;i<1000;i++){
	  testStoreAndGet(mgr,"MemoryMappedFileManager.SetAndGet.SingleThreaded.Test."+i,b.append(i).toString());
      }
      System.out.println(new StringBuffer()
              .append("FREE MEMORY=")
              .append(Runtime.getRuntime().freeMemory()).toString());
      long endTime = System.currentTimeMillis();
      System.out.println(new StringBuffer()
              .append("Time Taken=")
              .append(endTime-startTime).toString());
	}
	
	/**
	 * Stores one key three times with values of different lengths to exercise range reuse and
	 * replacement, printing what get returns after the second and third store.
	 */
	static void testRanges(MemoryManager mgr, String testName){ 
	    System.out.println( new StringBuffer()
	        .append("Start test: ")
	        .append(testName).toString());
	    NameSpace ns2 = new NameSpace();
	    StringBuffer b = new StringBuffer("ababababababababcbcb");
	    
	    for(int i=0;i<400;i++){
	        b.append("akljhdslahdiuwcbdsjbcjsbdjc");
	    }
	    Cache cache = new Cache(b.toString());
	    HierCacheKey k = MockHierCacheKey.getKey();
	    mgr.store(k,ns2, cache);
	    HierCacheKey k2 = MockHierCacheKey.getKey();
	    mgr.store(k2,ns2,new Cache("MockObject2"));       
	    mgr.store(k,ns2,new Cache("MockObject1.akhsdjhaskjdasjkhdjashdkjahskjhdkajshdsada"));
	    String obj =(String) mgr.get(k,ns2);
	    System.out.println(obj);
	    mgr.store(k,ns2,new Cache("MockObject1.akhsdjhaskjdasjkhdjashdkjahskjhdkajshdsadaaaa"));
	    obj =(String) mgr.get(k,ns2);
	    System.out.println(obj);
	}
	
	/**
	 * Prints a line only when the value read back differs from the one stored; a null from get
	 * counts as a mismatch.
	 */
	static void testStoreAndGet(MemoryManager mgr, String testName, String cache){
       Runtime.getRuntime().freeMemory();
			
    NameSpace ns2 = new NameSpace();
    Cache v = new Cache(cache);
    HierCacheKey k = MockHierCacheKey.getKey();
    mgr.store(k,ns2, v);
    String obj =(String) mgr.get(k,ns2);
    if(!cache.equals(obj)){
        System.out.println( new StringBuffer()
            .append(testName).append(" FAILED!!!!").toString());
    }
} 
	/**
	 * Overrides getCanonicalId so each test key maps to its own path string, built from a random
	 * int.
	 */
	static class MockHierCacheKey extends HierCacheKey{
		static Random ran = new Random(System.currentTimeMillis());
		String cid;
		public MockHierCacheKey(String canId){
			super(new Path(),"",null);
			cid = canId;
		}
		static HierCacheKey getKey(){
			return new MockHierCacheKey(new Integer(ran.nextInt()).toString());	
		}
		public String getCanonicalId(){
			return cid;
		}
	}
}
