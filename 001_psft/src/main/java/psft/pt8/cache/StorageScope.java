package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.OprScopeId;

/**
 * The storage scope for a "store" operation.
 * One of the most critical ways to categorize the items in cache
 */
public interface StorageScope {
    /**
     * Prefix for scope names; RoleStorageScope's identifier extends it with "ROLE".
     */
    final static String SCOPE_IDENTIFIER="CACHESCOPE.";
    /**
     * @return an integer that identifies this scope - used in storage & processing
     */
    int getStorageScope();

    /**
     *
     * @return a key that can uniquely identify this key among a given set of users of the same domain
     * (eg. User Roles Key, DB Key etc)
     */
    CacheId getScopeKey();

    /**
     * @return the exact canonical key id for the information space
     */
    CacheId getCanonicalKey();

    /**
     * @return does this storage scope only have personalized info for the given opr id?
     */
    boolean isPersonalized(OprScopeId id);

    /**
     * Personalize this storage scope for this operator. An internal check happens here to see
     * if it needs to be done
     * @param oprId
     */
    void personalize(OprScopeId oprId);

    /*
     * @return just SCOPEID
     */
    public String toString();
}
