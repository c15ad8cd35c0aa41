package psft.pt8.cache.memory;

import java.io.File;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheConstants;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.util.NameSpace;
import psft.pt8.util.PIAContext;

/**
 * 
 * Base class for managing the storing and retrieval of cached objects.
 *
 */
public abstract class MemoryManager  implements CacheConstants{
    /*
     * ROOT is the psftcache folder under the web application root in which the
     * various cache values are stored.
     */
    public static final String ROOT = new StringBuffer(PIAContext.getPIAContext().getServletContext().getRealPath("/psftcache"))
    .append(
            File.separator).toString();
    
public abstract void init(NameSpace ns);
/**
 * 
 * This methods stores the object referred to by key into the memory location
 * associated with that key.
 * @param key 
 * @param ns 
 * @param value
 */
    public abstract boolean store(HierCacheKey key, NameSpace ns, Cache value);
/**
 * 
 * Returns the object referred to by key from the memory location associated
 * with that key.
 * @param key 
 * @param ns 
 * @return retrieved object
 */
        public abstract Object get(HierCacheKey key, NameSpace ns);
/**
 * Deletes the object stored for key.
 */
        public abstract void delete(HierCacheKey key, NameSpace ns);
/**
 * 
 * Returns a Stringbuffer containing XML used for debug purposes
 * of this objects cache feature to XML.
 */
        public abstract StringBuffer debugXML();
/**
 * Returns the folder for a namespace: ROOT plus ns.toString(), or ROOT itself when ns is null. The
 * directories are created only when create is true.
 */
public static final File getParentFolder(HierCacheKey key, NameSpace ns, boolean create){
    String nsName = "";
    if(ns != null){
    	nsName = ns.toString();
    }
    StringBuffer dirName =
        new StringBuffer(ROOT)
            .append(nsName);
    File f = new File(dirName.toString());
    if (create) {
        f.mkdirs();
    }
    return f;
}
}
