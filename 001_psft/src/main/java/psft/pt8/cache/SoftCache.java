/*
 * Cache subclass whose shorter constructors fill in defaults: TTL -1, no age reset, not persistent
 * and a zero hit count. Its getObject only delegates to Cache. PersistentHashMap.put stores one of
 * these when isSoft is true.
 */
package psft.pt8.cache;

public class SoftCache extends Cache {
    public SoftCache(Object obj,
                     long ttlInMinutes,
                     boolean resetAgeOnAccess,
                     boolean persist, int hitCount) {
        super(obj, ttlInMinutes, resetAgeOnAccess, persist, hitCount);
    }

    public SoftCache(Object obj,
                     long ttlInMinutes,
                     boolean resetAgeOnAccess,
                     boolean persist) {
        this(obj, ttlInMinutes, resetAgeOnAccess, persist, 0);
    }

    public SoftCache(Object obj, long ttlInMinutes) {
        this(obj, ttlInMinutes, false, false, 0);
    }

    public SoftCache(Object obj) {
        this(obj, -1);
    }

    public Object getObject(boolean incrHitCount,
                            boolean updateTimeLastAccessed,
                            boolean resetTimeCached) {
        return super.getObject(incrHitCount, updateTimeLastAccessed, resetTimeCached);
    }
}
