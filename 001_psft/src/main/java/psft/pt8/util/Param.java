package psft.pt8.util;

import java.io.Serializable;
import java.util.StringTokenizer;

/** Parameter represents a HTTP parameter, a key-value pair.
  * It inherits from Entry using String name and value.
  */
public class Param extends EntryImpl implements Serializable {

	/** constructs a Param Object
	  * @param <code>name</code> name by which to identify this entry
	  * @param <code>value</code> value of this entry
	  * @exception IllegalArgumentException
	  */
	public Param(String name, String value) throws IllegalArgumentException {
			super(name, value == null ? "" : value);
		if (value == null) {
			value = "";
		}
		}
	
	/** concatenated string consisting of name=value
	  * @return String representation of the object
	  */
	public String toString() {
		// Neither part is escaped, so a value holding '+' or '%' does not parse back to the same
		// pair.
		return new StringBuffer(name).append("=").append(value).toString();
}
	
	/** parses a well-formed Param string representation
	  * into a Param object: "foo=bar" becomes Param("foo","bar")
	  * @param <code>qString</code> query string
	  * @return Param
	  */
	public static Param parseParam(String qString) {
		StringBuffer sb = new StringBuffer();
		// StringTokenizer skips empty tokens before the name and the value is all text after the
		// '=' that follows it. So "a=b=c" gives ("a", "b=c"), "=x" gives ("x", ""), and an empty
		// string throws NoSuchElementException.
		StringTokenizer st = new StringTokenizer(qString, "=");
		int n;
		String name;
		n = st.countTokens();
		name = PSHttpUtil.parseName(st.nextToken(), sb);
		if (n == 1) {
			return new Param(name, "");
		}
		return new Param (name, PSHttpUtil.parseName(st.nextToken("").substring(1), sb));
}
}
