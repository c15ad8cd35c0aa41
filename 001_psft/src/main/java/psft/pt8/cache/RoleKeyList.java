/*
 * Maps role names to Integer keys through the inherited StrToUniqueKeyListManager helpers, always
 * under the USER.ROLE. namespace, and dumps the inherited string-to-key map as text. main looks up
 * keys for sample roles and prints the dump.
 */
package psft.pt8.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public abstract class RoleKeyList extends StrToUniqueKeyListManager {
    public static final String ROLE = "USER.ROLE.";

    public static Integer getKeyForRole(String strKey) {
        return getUniqueKey(strKey, ROLE);
    }

    /**
     * Builds one key for the whole set of roles held in the Hashtable, in contrast to
     * getKeyForRole, which keys a single role.
     */
    public static Integer getUserRolesKey(Hashtable t) {
        return getCompositeKey(t, ROLE);
    }

    public static ArrayList getCompKeysByRole(String strKey) {
        return getAssignedKeysForStrKey(strKey, ROLE);
    }

    /*
			   This is a fairly simple index listing out all the role to key map
	  */
    public static String getRoleToKeyMapDump() {
        StringBuffer buf = new StringBuffer();
        String currKey;
        Integer val;
        // Iterates while holding the map's own lock. Each value is cast to Integer and unboxed, so
        // every value in the map must be a non-null Integer.
        synchronized (strToKeyMap) {
            Set keys = strToKeyMap.keySet();
            Iterator it = keys.iterator();
            buf.append("<CacheManager.RoleKeyList.getRoleToKeyMapDump() time=" + new Date().toString() + " Role --> Unique Key map>\n");
            while (it.hasNext()) {
                currKey = (String) it.next();
                val = (Integer) strToKeyMap.get(currKey);
                buf.append(currKey).append(" = ").append(val.intValue()).append("\n");
            }
            buf.append("<END>\n");
        }
        return buf.toString();
    }

    /**
     * Prints the composite key for four roles, then the single key for TESTROLE3, then the full
     * dump.
     */
    public static void main(String[] argv) {
        Hashtable h = new Hashtable();
        h.put("TESTROLE1", "TESTROLE1");
        h.put("TESTROLE2", "TESTROLE2");
        h.put("TESTROLE3", "TESTROLE3");
        h.put("TESTROLE4", "TESTROLE4");
        System.out.println("CompRolesKey=" + getUserRolesKey(h));
        System.out.println("Key for TESTROLE3=" + getKeyForRole("TESTROLE3"));

        h = new Hashtable();
        h.put("TESTOPT1", "TESTOPT1");
        h.put("TESTOPT2", "TESTOPT2");
        h.put("TESTOPT3", "TESTOPT3");
        h.put("TESTOPT4", "TESTOPT4");

        System.out.println(getRoleToKeyMapDump().toString());

    }
}
