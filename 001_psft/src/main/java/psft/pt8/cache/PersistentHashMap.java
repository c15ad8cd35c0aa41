/*
 * Stores cached values in a Hashtable, each put wrapped in a Cache entry that carries its TTL, hit
 * count and persistence flag. When disk writing is on, putCache writes a persistent entry to a
 * file named by PersistenceManager and keeps only the emptied wrapper in memory. getCache later
 * reads that file back into the wrapper and deletes the file, while removeCache returns the disk
 * copy. The same table also holds nested PersistentHashMap instances under CacheId keys, which the
 * CacheStoreStore methods create, unwrap and remove. describe renders each entry as tag-style text
 * and recurses into nested maps.
 */
package psft.pt8.cache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.manager.CacheScopeManager;
import psft.pt8.util.PIAContext;

public class PersistentHashMap extends Hashtable implements CacheStoreStore, Serializable, CacheConstants {
    private int ceiling = 25;
    public final static short FIFO = 0;
    public final static short LIFO = 1;
    public final static short LEAST_ACCESS_OUT = 2;
    public final static short OLDEST_ACCESS_OUT = 3;
    public final static short DEFAULT_SCHEME = 4;
    public final static long DEF_INTERVAL = 600 * 60l;
    /**
     * Read only by get, where OLDEST_ACCESS_OUT changes the second flag passed to Cache.getObject.
     */
    private short scheme;
    /**
     * Passed to PersistenceManager.getFileName for per-entry files, and joined directly with
     * pCache.ser by the serialize methods; empty by default.
     */
    private String dirPath;
    /**
     * When false, nothing is ever written, and getCache and removeCache treat every entry as held
     * in memory.
     */
    private boolean writeToDisk;
    private boolean persist = false;
    // Disabling enforceCeiling right now.
    private boolean enforceCeiling;
    Timer scheduler;
    /**
     * Starts as the initial capacity; here it is only stored and returned, and the table is never
     * resized to it.
     */
    int preferredSize;
    CacheScopeManager scopeManager;

    /**
     * Every other constructor chains down to this one, so the no-argument form ends with capacity
     * 11, load factor 0.75, ceiling 1, no disk writing, an empty directory path and
     * DEFAULT_SCHEME.
     */
    public PersistentHashMap(int capacity, float loadFactor, int ceiling, boolean writeToDisk, String dirPath, short scheme) {
        super(capacity, loadFactor);

        this.preferredSize = capacity;
        this.ceiling = ceiling;
        this.writeToDisk = writeToDisk;
        this.dirPath = dirPath;
        this.scheme = scheme;
    }

    public PersistentHashMap(int capacity, int ceiling, boolean writeToDisk, String dirPath, short scheme) {
        this(capacity, 0.75f, ceiling, writeToDisk, dirPath, scheme);
    }

    public PersistentHashMap(int ceiling, boolean writeToDisk, String dirPath, short scheme) {
        this(11, ceiling, writeToDisk, dirPath, scheme);
    }

    public PersistentHashMap(int ceiling, boolean writeToDisk, String dirPath) {
        this(ceiling, writeToDisk, dirPath, DEFAULT_SCHEME);
    }

    public PersistentHashMap(int ceiling, boolean writeToDisk) {
        this(ceiling, writeToDisk, "");
    }

    public PersistentHashMap(int ceiling) {
        this(ceiling, false);
    }

    public PersistentHashMap() {
        this(1);
    }

    public void setPreferredSize(int preferredSize) {
        this.preferredSize = preferredSize;
    }

    public int getPreferredSize() {
        return this.preferredSize;
    }

    /**
     * Synchronized, so one daemon Timer is created and shared by every task, and it does not keep
     * the JVM alive. Delay and period are in milliseconds and run with fixed delay; scheduling the
     * same task twice throws IllegalStateException.
     */
    public synchronized void scheduleCleanup(TimerTask task, long delay, long period) {
        if (scheduler == null)
            scheduler = new Timer(true);
        scheduler.schedule(task, delay, period);
    }

    public void setPersistence(boolean persist) {
        this.persist = persist;
    }

    /**
     * Only this overload and the one below it go through putCache, so only they can write a
     * persistent entry to disk at insert time; the other put methods call Hashtable.put directly.
     */
    public Object put(Object key, Object value, long ttlInMinutes, boolean resetAgeOnAccess, boolean persist) {
        return putCache(key, new Cache(value, ttlInMinutes, resetAgeOnAccess, persist));
    }

    public Object put(Object key, Object value, long ttlInMinutes, boolean resetAgeOnAccess) {
        return put(key, value, ttlInMinutes, resetAgeOnAccess, false);
    }

    public Object put(Object key, Object value, long ttlInMinutes) {
        return super.put(key, new Cache(value, ttlInMinutes));
    }

    public Object put(Object key, Object value) {
        return put(key, value, false);
    }

    /**
     * Chooses the wrapper type: a plain Cache, or a SoftCache when isSoft is true. The return is
     * the wrapper previously stored under the key, not its unwrapped value.
     */
    public Object put(Object key, Object value, boolean isSoft) {
        if (!isSoft)
            return super.put(key, (Object) (new Cache(value)));
        return super.put(key, (Object) (new SoftCache(value)));
    }

    public void putAll(Map t) {

    }

    /**
     * With disk writing on, a persistent entry that holds its object is written to its file and
     * kept in memory without the object until getCache reloads it.
     */
    public Object putCache(Object key, Cache value) {
        // The file is written before the wrapper enters the table; an entry that fails any of the
        // three checks is stored unchanged.
        if (this.writeToDisk && value.isPersistent() && value.isCached())
            writeToDisk(key, value);
        return super.put(key, value);
    }

    /**
     * If the write fails, the object stays in memory.
     */
    private void writeToDisk(Object key, Cache cache) {
        try {
            PersistenceManager.writeToDisk(
                    PersistenceManager.getFileName(key, this.dirPath), key, cache);
            // Runs only after a successful write, so the wrapper gives up its object only once the
            // file holds it.
            cache.putObject(null);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    public Object get(Object key) {
        Cache cache = getCache(key);
        if (cache == null) {
            return null;
        } else {
            // Returns the unwrapped object, with the first flag true, the second true only under
            // OLDEST_ACCESS_OUT, and the third always false; getCache has already reloaded a
            // disk-held entry.
            return cache.getObject(true, this.scheme == OLDEST_ACCESS_OUT, false);
        }
    }

    /**
     * Returns null for a null key, for a missing key, or for a value that is not a Cache.
     */
    public synchronized Cache removeCache(Object key) {
        if (key == null)
            return null;

        Object obj = super.get(key);
        if (obj instanceof Cache) {
            Cache cache = (Cache) obj;

            // Non-persistent entries, entries that still hold their object, and tables with disk
            // writing off are simply removed. Otherwise the full copy is read from the file and
            // the file is deleted. If the read throws, the emptied in-memory wrapper is returned;
            // if only the delete throws, the disk copy is still returned.
            if (!cache.isPersistent() || cache.isCached() || !this.writeToDisk) {
                return (Cache) super.remove(key);
            } else {
                try {
                    cache = (Cache) PersistenceManager.readFromDisk(
                            PersistenceManager.getFileName(key, this.dirPath));
                    PersistenceManager.deleteFromDisk(
                            PersistenceManager.getFileName(key, this.dirPath));
                } catch (Exception e) {
                }
                super.remove(key);
                return cache;
            }
        }
        return null;
    }

    public Object remove(Object key) {
        Cache cache = removeCache(key);
        // removeCache gives null both for missing keys and for values that are not Cache wrappers,
        // and Hashtable.remove then removes and returns such a raw value. In every other case the
        // caller gets the unwrapped object, not the wrapper.
        if (cache == null)
            return super.remove(key);
        return cache.getObject();
    }

    /**
     * Signals failure by returning false after printing the stack trace instead of throwing;
     * getCache ignores the result.
     */
    private boolean deleteFromDisk(Object key) {
        try {
            PersistenceManager.deleteFromDisk(
                    PersistenceManager.getFileName(key, this.dirPath));
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
    }

    public synchronized Cache getCache(Object key) {
        Cache cache = getMemoryCache(key);

        // The file is needed only for a persistent entry whose object is out of memory while disk
        // writing is on. In every other case, including a missing key, the in-memory wrapper or
        // null is returned.
        if (cache == null || !cache.isPersistent() || cache.isCached() || !this.writeToDisk)
            return cache;

        Cache cacheFromDisk = getDiskCache(key);
        if (cacheFromDisk != null) {
            // The reloaded object goes into the wrapper already in the table, which stays the
            // returned entry, and then the file is deleted.
            cache.putObject(cacheFromDisk.getObject(false, false, false));
            deleteFromDisk(key);
        } else {
            // When the file cannot be read, null is returned and the emptied wrapper stays in the
            // table.
            return null;
        }
        return cache;
    }

    public Cache getMemoryCache(Object key) {
        Object obj = super.get(key);
        if (obj == null)
            return null;
        if (obj instanceof Cache)
            return (Cache) obj;
        return null;
    }

    public Cache getDiskCache(Object key) {
        Cache cacheFromDisk = null;
        try {
            // Any exception is turned into null, including a failed cast and the
            // NullPointerException from a null key.
            System.out.println("PersistentHashMap.getDiskCache(). Retrieving from disk. Key= " + key.toString());
            cacheFromDisk = (Cache)
                    PersistenceManager.readFromDisk(
                            PersistenceManager.getFileName(key, this.dirPath));
            return cacheFromDisk;
        } catch (Exception e) {
            return null;
        }
    }

    public void finalize() {
    }

    public void _doSerialize() throws IOException, FileNotFoundException {
        // dirPath is joined by plain concatenation, so it must end with a separator to point into
        // a directory; with the default empty path the file goes to the working directory. The
        // layout is an int count, then a key object and a Cache object for each entry, which is
        // the layout _testUnserialize reads.
        ObjectOutputStream o1 = new ObjectOutputStream(new FileOutputStream(dirPath + "pCache.ser"));
        try {
        Set keySet = this.keySet();
        Iterator it = keySet.iterator();
        o1.writeInt(this.size());
        Object currObj;
        while (it.hasNext()) {
            currObj = it.next();
            o1.writeObject(currObj);
            // Because getCache is used, persistent entries held on disk are reloaded and their
            // files deleted while serializing. Every key and wrapper must be Serializable, or
            // writeObject throws.
            o1.writeObject((Object) this.getCache(currObj));
        }
        o1.flush();
        } finally {
        o1.close();
        }
    }

    public void _testUnserialize() throws FileNotFoundException, OptionalDataException, ClassNotFoundException,
            IOException, StreamCorruptedException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(dirPath + "pCache.ser"));
        try {
        int count = in.readInt();
        Cache cache;
        for (int i = 0; i < count; i++) {
            // the key is read and skipped
            in.readObject();
            cache = (Cache) in.readObject();
            // Each stored object is cast to String for printing, so a store holding any other type
            // throws ClassCastException here.
            System.out.println(((String) cache.getObject()) + "    " + cache.getTTL());
        }
        } finally {
        in.close();
        }
    } // end test unserialize

    ///////////////// Implementing CacheStoreStore interface - based on generic key
    public synchronized PersistentHashMap getCacheStore(CacheId id, boolean bCreate) {
        // This method and putCacheStore lock the same table, so looking up and creating a missing
        // store happen as one step. An entry whose object is not a PersistentHashMap gives null
        // and stays in place, even when bCreate is true.
        Cache cache = getCache(id);
        if (cache == null) {
            if (!bCreate)
                return null;
            else {
                // A new store gets the no-argument defaults: ceiling 1, no disk writing and an
                // empty directory path.
                PersistentHashMap m = new PersistentHashMap();
                putCacheStore(id, m);
                return m;
            }
        } else {
            Object obj = cache.getObject();
            if (obj instanceof PersistentHashMap)
                return (PersistentHashMap) obj;
            else return null;
        }
    }

    public synchronized PersistentHashMap putCacheStore(CacheId id, PersistentHashMap obj) {
        // put wraps the map in a plain Cache and returns the wrapper stored before it. That
        // wrapper is unwrapped with all flags false, and a previous value that is not a map gives
        // null.
        Object _obj = put(id, obj);
        if (_obj instanceof Cache)
            _obj = ((Cache) _obj).getObject(false, false, false);
        if (_obj instanceof PersistentHashMap)
            return (PersistentHashMap) _obj;
        return null;
    }


    /**
     * Also false when the id maps to something other than a PersistentHashMap; the lookup goes
     * through getCache, so it may reload a disk-held entry.
     */
    public boolean containsCacheStore(CacheId id) {
        PersistentHashMap existing = getCacheStore(id, false);
        if (existing == null)
            return false;
        else return true;
    }

    /**
     * There is no verification for types. If it's not of type PersistentHashMap, we return null
     */

    public PersistentHashMap removeCacheStore(CacheId id) {
        // remove unwraps the entry, and the entry is removed even when its object is not a map and
        // null is returned.
        Object obj = remove(id);
        if (obj == null)
            return null;
        else if (obj instanceof PersistentHashMap)
            return (PersistentHashMap) obj;
        else return null;
    }

    ////////////////// Implementing CacheStoreStore interface ends here

    public CacheScopeManager getScopeManager() {
        // Created lazily on first request; setting null through setScopeManager makes the next
        // call create a fresh one.
        if (this.scopeManager == null)
            this.scopeManager = new CacheScopeManager();

        return this.scopeManager;
    }

    public CacheScopeManager setScopeManager(CacheScopeManager manager) {
        // Returns the replaced manager, which is null if none had been set or created.
        CacheScopeManager prev = this.scopeManager;
        this.scopeManager = manager;
        return prev;
    }

    /**
     * Each key yields an entry tag holding a name tag, then either a storage tag with the nested
     * map's own description or a value tag. For key A holding x with 3 hits, not persistent and
     * TTL 5, it emits <entry>, <name>, A, </name>, <value hits="3" state="in-memory"
     * timetoLive="5" >, x, </value>, </entry>, with newlines after the tags.
     */
    public synchronized StringBuffer describe(int indentCount) {
        final String blockStartOpen = "<";
        final String blockStartClose = ">\n";
        final String blockEndOpen = "</";
        final String blockEndClose = ">\n";

        final String indent = "";
        final String estr = "entry";
        StringBuffer buf = new StringBuffer();

        Set keys = this.keySet();
        if (keys == null)
            return buf;
        Iterator it = keys.iterator();

        Object key = null;
        Object storedValue;
        Cache cache;
        String val, ttl, hits, state;
        try {
            while (it.hasNext()) {
                buf.append(blockStartOpen).append(indent).append(estr).append(blockStartClose);
                key = it.next();

                buf.append(blockStartOpen).append(indent).append("name").append(blockStartClose)
                        .append(key.toString()).append("\n");
                buf.append(blockEndOpen).append(indent).append("name").append(blockEndClose);

                // getCache may reload the entry from disk; if that fails, the entry is closed with
                // only its name.
                cache = this.getCache(key);
                if (cache == null) {
                    buf.append(blockEndOpen).append(indent).append(estr).append(blockEndClose);
                    continue;
                }
                storedValue = cache.getObject(false, false, false);

                // $NULL$ marks a null object; state reflects only the persistence flag, not
                // whether the object is on disk right now.
                val = "$NULL$";
                hits = "";
                state = "";
                ttl = "";

                hits = String.valueOf(cache.getHitCount());
                state = cache.isPersistent() ? "persisted" : "in-memory";
                ttl = String.valueOf(cache.getTTLInMinutes());
                if (storedValue != null) {
                    if (storedValue instanceof PersistentHashMap) {
                        buf.append(blockStartOpen).append(indent).append("storage").append(blockStartClose);
                        buf.append(((PersistentHashMap) storedValue).describe(indentCount++));
                        buf.append(blockEndOpen).append(indent).append("storage").append(blockEndClose);
                        buf.append(blockEndOpen).append(indent).append(estr).append(blockEndClose);
                        continue;
                    } else val = storedValue.toString();
                }

                buf.append(blockStartOpen).append(indent).append("value").append(" ")
                        .append("hits").append("=\"").append(hits).append("\"").append(" ")
                        .append("state").append("=\"").append(state).append("\"").append(" ")
                        .append("timetoLive").append("=\"").append(ttl).append("\" ")
                        .append(blockStartClose).append(val).append(blockEndOpen)
                        .append(indent).append("value").append(blockEndClose);
                buf.append(blockEndOpen).append(indent).append(estr).append(blockEndClose);
            }
        }

        catch (Exception e) {
            // Any exception ends the walk, but the partial buffer is still returned; PIAContext
            // logs it only when DEBUGCACHE is set.
            e.printStackTrace(System.out);
            if (DEBUGCACHE)
                PIAContext.getPIAContext().log(e, "Error while describing cache");
        }
        return buf;
    } // end describe

}
