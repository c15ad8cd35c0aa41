/*
 * Numbers personalization option names under the prefix "USER.PERSOPTION.", which keeps them apart
 * from other strings in the shared table, and reduces an option table's key set to one pattern
 * integer.
 */
package psft.pt8.cache;

import java.util.Hashtable;

public abstract class UserPersOptionsKeyList extends StrToUniqueKeyListManager
{

	public final static String PERSOPTION = "USER.PERSOPTION.";


	public static Integer getKeyForUserPersOption(String persOption)
	{
		return StrToUniqueKeyListManager.getUniqueKey(persOption, PERSOPTION);
	}

	public static Integer getPersOptionsKey(Hashtable persOptions)
	{
		return StrToUniqueKeyListManager.getCompositeKey(persOptions, PERSOPTION);
	}
}
