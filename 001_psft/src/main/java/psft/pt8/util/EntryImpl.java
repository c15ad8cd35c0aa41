/*
 * Holds a name and value pair; only the constructor refuses a null name. Two entries are equal
 * when their names match and their values are equal or both null.
 */
package psft.pt8.util;

import java.io.Serializable;

public class EntryImpl implements Entry, Serializable {
    protected String name = null;
    protected String value = null;

    public EntryImpl(String name, String value)
        throws IllegalArgumentException {
        if(name == null)
            throw new IllegalArgumentException("Name can not be null");

        set(name, value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void set(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof Entry)) {
            return false;
        }
        Entry e = (Entry)obj;
        if( e.getName().equals(name) &&
            (value == null ? e.getValue() == null : value.equals(e.getValue()))) {
            return true;
        }

        return false;
    }

}
