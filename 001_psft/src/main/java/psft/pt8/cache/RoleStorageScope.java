package psft.pt8.cache;

import java.util.Hashtable;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.IntegerCacheId;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;

/**
 * This is generalization for role based scope. It can be a user role
 * it can be database level roles, or for that matter any list of Strings
 * that allow users to be classified into categories.
 */
public class RoleStorageScope extends CompositeStorageScope {

    public static final String SCOPE_IDENTIFIER ="CACHESCOPE.ROLE";
    private CacheId key;
    private StringCacheId canKey;



    /**
     *
     * @param roles a Hashtable of role names,
     * @throws IllegalArgumentException if the key computed for the given roles is null
     */
    public RoleStorageScope(Hashtable roles) throws IllegalArgumentException {
        // Get the key for this hashtable
        this(
                RoleKeyList.getUserRolesKey(roles)
        );
    }

    /**
     * The canonical key is SCOPE_IDENTIFIER, a dot, and then the string form of the role scope
     * key.
     */
    public RoleStorageScope(Integer rolesKey) throws IllegalArgumentException {
        // Throws before any field is set when the key is null.
        CacheUtil.ifNullThrowException(rolesKey, "User Roles Key");
        this.key = new IntegerCacheId(rolesKey);
        this.canKey = new StringCacheId(new StringBuffer(this.toString()).append(".").append(key.toString()).toString());
    }

    public int getStorageScope() {
        // Must match the scope number that personalize passes to the superclass.
        return 2;
    }

    public String getNameSpace() {
        return this.toString();
    }

    public CacheId getCanonicalKey() {
        return this.canKey;
    }

    public CacheId getScopeKey() {
        return this.key;
    }

    public void personalize(OprScopeId oprId) {
        super.personalize(2, oprId);
    }

    public String toString() {
        return SCOPE_IDENTIFIER;
    }

}
