/*
 * Holds a user's id, a role table and a personalization option table, each paired with the integer
 * that the key lists give for its key set. That lets two users' roles or options be compared by
 * integer rather than by table contents.
 */
package psft.pt8.cache;

import java.util.Hashtable;

public class UserInfo
{

	String oprId;
	/**
	 * Stays 0 when no integer is supplied; pattern integers start at 1, so 0 never equals a real
	 * one.
	 */
	int rolesKey;
	Hashtable roles;
	Hashtable persOptions;
	int persOptionsKey;

	public UserInfo(String oprId, Hashtable roles, Hashtable persOptions)
	{
		this.oprId = oprId;
		setRoles(roles);
		setPersOptions(persOptions);
	}

	/**
	 * With this constructor the option table stays null and its key stays 0.
	 */
	public UserInfo(String oprId, Hashtable roles)
	{
		this.oprId = oprId;
		setRoles(roles);
	}

	public void setRoles(Hashtable roles)
	{
		setRoles(roles, RoleKeyList.getUserRolesKey(roles));
	}

	/**
	 * A null rolesKey leaves the previous integer in place while the table is still replaced.
	 */
	public void setRoles(Hashtable roles, Integer rolesKey)
	{
		this.roles = roles;
		if (rolesKey != null)
		{
			this.rolesKey = rolesKey.intValue();
		}
	}

	public void setPersOptions(Hashtable persOptions)
	{
		setPersOptions(persOptions, UserPersOptionsKeyList.getPersOptionsKey(persOptions));
	}

	public void setPersOptions(Hashtable persOptions, Integer persOptionsKey)
	{
		this.persOptions = persOptions;
		if (persOptionsKey != null)
		{
			this.persOptionsKey = persOptionsKey.intValue();
		}
	}

	// accessor methods

	public int getRolesKey()
	{
		return rolesKey;
	}

	public int getPersOptionsKey()
	{
		return persOptionsKey;
	}

	public Hashtable getUserRoles()
	{
		return roles;
	}

	public Hashtable getUserPersOptions()
	{
		return persOptions;
	}

	/**
	 * Two role tables compare equal when they give the same pattern integer, not when their
	 * contents match. Computing it registers any new role strings and patterns.
	 */
	public boolean compareRoles(Hashtable _roles)
	{
		if(roles == null && _roles == null)
			return true;
		Integer i = RoleKeyList.getUserRolesKey(_roles);
		if (i.intValue() == rolesKey)
		{

			return true;
		}
		return false;
	}

	/**
	 * Only the option names count, so tables with the same keys but different values compare
	 * equal.
	 */
	public boolean comparePersOptions(Hashtable _persOptions)
	{
		if(_persOptions == null && persOptions == null)
			return true;
		Integer i = UserPersOptionsKeyList.getPersOptionsKey(_persOptions);
		if (i.intValue() == persOptionsKey)
		{
			return true;
		}
		return false;
	}

	public String toString()
	{
		return new StringBuffer("UserId=").append(oprId).append(";Roles=").append(roles).append(";RolesKey=").append(rolesKey).append(";UserPersOptions=").append(persOptions).append(";UserPersOptionsKey=").append(persOptionsKey).toString();
	}
}
