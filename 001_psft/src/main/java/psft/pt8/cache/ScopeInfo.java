/*
 * Tracks how one cached object is scoped: a general scope number shared by all users, plus a
 * lazily created list of users who personalized the object, each stored with a time string.
 * getScope answers 1 for a personalized user and the general scope for everyone else. setScope
 * called with a user leaves the general scope alone when that user is personalized. The time
 * strings drive invalidation: a personalized copy is stale when its stored time is missing or
 * sorts before the time passed in. Null user ids are never recorded.
 */
package psft.pt8.cache;

import java.util.Vector;

import psft.pt8.util.EntryImpl;

/**
 * This class manages all the information related to "how is this object scoped?" question
 *
 */
class ScopeInfo {
    /**
     * -1 is the value removeScope sets when a non-personalized user's scope is removed.
     */
    int generalScope = -1;
    /**
     * Null means no user has personalized yet; personalize and updateTimePersonalized create it.
     */
    private UserPersonalizedList listOfUsersWhoPersonalized;

    /**
     * A list of the users who personalized, each with the time of personalization.
     */
    private static class UserPersonalizedList extends Vector {
        private final ScopeInfo owner;

        /**
         * Holds the user id as its name and the personalization time string as its value, as the
         * constructor and the getName/getValue calls use them.
         */
        private static class PersonalizationInfo extends EntryImpl {
            private final UserPersonalizedList list;

            public PersonalizationInfo(UserPersonalizedList list, String userId, String timePers) {
                super(userId, timePers);
                this.list = list;
                if (timePers == null)
                    return;
            }

            public PersonalizationInfo(UserPersonalizedList list, String userId) {
                this(list, userId, null);
            }

            public boolean equals(PersonalizationInfo pInfo) {
                return equals((Object) pInfo);
            }

            /**
             * Matches either a bare user id String or another entry with the same name; any other
             * type is unequal.
             */
            public boolean equals(Object obj) {
                String userId = null;
                if (obj instanceof String)
                    userId = (String) obj;
                else if (obj instanceof PersonalizationInfo)
                    userId = ((PersonalizationInfo) obj).getName();
                else return false;

                return (userId == null ? this.getName() == null : userId.equals(this.getName()));
            }

            /**
             * A null time is ignored, so re-adding a user without a time keeps the earlier one.
             */
            public void updateTimePersonalized(String _timePers) {
                if (_timePers == null)
                    return;
                this.value = _timePers;
            }

            public boolean shouldInvalidate(String _timePers) {
                if (_timePers == null)
                    return true;
                if (this.value == null)
                    return true;

                // Uses String.compareTo, so times must sort as text in time order. With stored
                // "0930", a passed "1015" invalidates and a passed "0900" does not.
                return (this.value.compareTo(_timePers) < 0);
            }
        }

        public UserPersonalizedList(ScopeInfo owner) {
            this.owner = owner;
        }

        public void addPersonalizedUser(String userId, String timePers) {
            if (userId == null)
                return;
            PersonalizationInfo pInfo = new PersonalizationInfo(this, userId, timePers);
            addPersonalizationInfo(pInfo);
        }

        public void addPersonalizedUser(String userId) {
            addPersonalizedUser(userId, null);
        }

        /**
         * Matches by user id alone, ignoring the time, so a probe built with no time finds the
         * stored entry. Arguments that are not PersonalizationInfo, including a plain String, give
         * -1. Stored entries never have a null name, because addPersonalizationInfo rejects them.
         */
        public int indexOf(Object obj) {
            int size = this.size();
            if (!(obj instanceof PersonalizationInfo))
                return -1;
            PersonalizationInfo pInfo = (PersonalizationInfo) obj;
            for (int i = 0; i < size; i++) {
                PersonalizationInfo _pInfo = (PersonalizationInfo) this.get(i);
                if (_pInfo == null)
                    continue;
                if (_pInfo.getName().equals(pInfo.getName()))
                    return i;
            }
            return -1;
        }

        private PersonalizationInfo getPersonalizationInfoForUser(String userId) {
            if (userId == null)
                return null;
            int index = indexOf(new PersonalizationInfo(this, userId));
            if (index != -1)
                return (PersonalizationInfo) this.get(index);
            else return null;
        }

        public boolean isPersonalizedUser(String userId) {
            if (userId == null)
                return false;

            int index = indexOf((Object) new PersonalizationInfo(this, userId));
            if (index == -1)
                return false;
            else return true;
        }

        public void removePersonalizedUser(String userId) {
            if (userId == null)
                return;
            int index = indexOf(new PersonalizationInfo(this, userId));
            if (index == -1)
                return;
            this.remove(index);
        }

        public boolean shouldInvalidate(String userId, String _timePers) {
            PersonalizationInfo pInfo = getPersonalizationInfoForUser(userId);
            // A user not in the list is never considered stale.
            if (pInfo == null) return false;
            return pInfo.shouldInvalidate(_timePers);
        }

        private void addPersonalizationInfo(PersonalizationInfo pInfo) {
            if (pInfo == null || pInfo.getName() == null)
                return;

            // Keeps at most one entry per user. A new user is added with the given time, and an
            // existing user only has its time updated when that time is non-null.
            PersonalizationInfo _pInfo = getPersonalizationInfoForUser(pInfo.getName());
            if (_pInfo == null) {
                _pInfo = new PersonalizationInfo(this, pInfo.getName(), pInfo.getValue());
                this.add(_pInfo);
            }

            _pInfo.updateTimePersonalized(pInfo.getValue());
        }

        /**
         * Goes through addPersonalizedUser, so updating the time of an unknown user also adds it
         * as personalized.
         */
        public void updateTimePersonalized(String userId, String _timePers) {
            // update invalidator
            this.addPersonalizedUser(userId, _timePers);
        }
    }

    public ScopeInfo(int nScope) {
        generalScope = nScope;
    }

    public void setScope(int nScope) {
        generalScope = nScope;
    }

    public void setScope(int nScope, CacheInfo info) {
        /*
           (1) if the cache passed in has a null user
           (2) for non-personalized cache in this obj & info
           ==> treat it as non-personalized

           (3) if personalized in this obj --> make sure you are personalized
           to this guy. If so, leave the scope as is; else change the scope
         */
        if (info == null) {
            setScope(nScope);
            return;
        }
        setScope(nScope, info.getOprId());
    }

    /**
     * The general scope changes only for a null user, when no one has personalized, or when this
     * user is not personalized; a personalized user's call leaves it as is.
     */
    public void setScope(int nScope, String userId) {
        if (userId == null) {
            setScope(nScope);
            return;
        }

        // If we don't have personalization info now, then we are shared
        if (this.listOfUsersWhoPersonalized == null) {
            setScope(nScope);
            return;
        }

        if ((!this.listOfUsersWhoPersonalized.isPersonalizedUser(userId))) {
            setScope(nScope);
        }
    }

    public boolean personalize(CacheInfo info) {
        if (info == null) return false;
        String userId = info.getOprId();
        return personalize(userId);
    }

    public int getScope(CacheInfo info) {
        String userId = info.getOprId();
        return getScope(userId);
    }

    public int getScope() {
        return generalScope;
    }

    public int getScope(String userId) {
        if (userId == null)
            return getScope();
        if (this.listOfUsersWhoPersonalized == null) {
            return getScope();
        } else {
            // Any personalized user gets scope 1 no matter what the general scope is.
            boolean isPersonalized = this.listOfUsersWhoPersonalized.isPersonalizedUser(userId);
            // personalized users get the user scope
            if (isPersonalized)
                return 1;
            else return getScope();
        }
    }

    public boolean personalize(String userId) {
        return this.personalize(userId, null);
    }

    /**
     * Returns false only for a null user; repeating the call for a known user just refreshes its
     * time.
     */
    public boolean personalize(String userId, String timePers) {
        if (userId == null) return false;

        if (this.listOfUsersWhoPersonalized == null)
            this.listOfUsersWhoPersonalized = new UserPersonalizedList(this);

        this.listOfUsersWhoPersonalized.addPersonalizedUser(userId, timePers);
        return true;
    }

    public boolean isPersonalized(CacheInfo info) {
        if (info == null) return false;
        String userId = info.getOprId();
        return isPersonalized(userId);
    }

    public boolean isPersonalized(String userId) {
        if (this.listOfUsersWhoPersonalized == null)
            return false;

        return this.listOfUsersWhoPersonalized.isPersonalizedUser(userId);
    }

    /**
     * Returns true even when the user was never personalized; false only for a null id.
     */
    public boolean unpersonalize(String userId) {
        if (userId == null) return false;

        if (this.listOfUsersWhoPersonalized == null)
            return true;

        this.listOfUsersWhoPersonalized.removePersonalizedUser(userId);
        return true;
    }

    public boolean unpersonalize(CacheInfo info) {
        if (info == null) return false;
        return unpersonalize(info.getOprId());
    }

    /**
     * Public interface to remove an entire user
     *
     * @param info
     */
    public void removeScope(CacheInfo info) {
        if (info == null) return;

        if (this.listOfUsersWhoPersonalized == null) {
            setScope(-1);
            return;
        }

        // For a personalized user only that user is dropped and the general scope stays. For
        // anyone else the whole object's general scope is reset to -1.
        boolean isPersonalizedUser = this.listOfUsersWhoPersonalized.isPersonalizedUser(info.getOprId());
        if (!isPersonalizedUser) {
            setScope(-1);
            return;
        }

        this.listOfUsersWhoPersonalized.removePersonalizedUser(info.getOprId());
    }

    public boolean shouldInvalidatePersonalizedCache(CacheInfo info, String timePers) {
        return shouldInvalidatePersonalizedCache(info.getOprId(), timePers);
    }

    public boolean shouldInvalidatePersonalizedCache(String userId, String _timePers) {
        if (userId == null) return false;

        if (this.listOfUsersWhoPersonalized == null)
            return true; // assume that it is stale if a personalizing user is not in picture;

        // Returns false for a user not in the list, and otherwise delegates to the stored entry's
        // time comparison.
        return this.listOfUsersWhoPersonalized.shouldInvalidate(userId, _timePers);
    }

    public void updateTimePersonalized(CacheInfo info, String _timePers) {
        if (info == null) return;

        if (this.listOfUsersWhoPersonalized == null)
            this.listOfUsersWhoPersonalized = new UserPersonalizedList(this);

        // Creates the list if needed, and through the list's update also personalizes the user if
        // not yet present.
        this.listOfUsersWhoPersonalized.updateTimePersonalized(info.getOprId(), _timePers);
    }
}
