package psft.pt8.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import psft.pt8.cache.KeyToMultipleValuesHashMap;

/** A collection object to hold Param
  * This class holds a number of Param, a name may have several values
  * @see EntryImpl
  * @see Param
  *
  */
public class Params extends KeyToMultipleValuesHashMap implements Serializable {
	
	/** adds a Param to the collection
	  * @param name of the parameter
	  * @param value of the parameter
	  * @see Param
	  * @see EntryImpl
	  */
	public void addParam(String name, String value) {
		addParam(new Param(name, value));
	}			
	
	/**
	  * retrieve the Param with key 'name'
	  * @param <code>String</code> name of the parameter
	  * @return Param, null if none request parameter with the given name exists
	  * @see Param
	  */
	public Param getParam(String name) {
		Object value = super.get(name);
		if (value == null) {
			return null;
		}
		
		// A stored value is handled either as a single String or as an ArrayList of Strings. For a
		// list, only the first value is returned.
		if (!(value instanceof ArrayList) && (value instanceof String)) {
			return new Param(name, (String)value);
		} else if(value  instanceof ArrayList) {
			return new Param(name, (String)(((ArrayList)value).get(0)));
		}
		return null;
	}
	
	/** 
	  * @param <code>Map</code> parameter values
	  * the values in the map are String[] or String
	  */
	public void addParams(Map params) {
		// The caller's map stays locked while its keys are walked. Each element of a String[] is
		// added separately under the same key, and values of any other type are ignored.
		synchronized (params) {
			Set keys = params.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Object v = params.get((String) key);
				if (v instanceof String[]) {
					String [] values = (String[])v;
					for (int i=0;i < values.length; ++i) {
						super.put(key, values[i]);
					}
				} else if (v instanceof String) {
					super.put(key, v);
				}
			}
		}
	}
	
		/** returns  parameter map to be given to the servlet engine for replacing the
		  * query string
		  * @return Map with String[] or String values
		  */
	public Map getParamameterMap() {
		// Keys with several values become String[] and single values stay String, so callers must
		// handle both value types.
		HashMap t = new HashMap(size());
		synchronized (this) {
			Set keys = keySet();
			Iterator it = keys.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Object v = get(key);
						if (v instanceof ArrayList) {
					t.put(key, (String[])(((ArrayList)v).toArray(new String[0])));
				} else if (v instanceof String) {
					t.put(key, v);
				}
		}
		return t;
	}
}			
	/** parses a query string into a Params collection
	  * @param <code>String</code> query string
	  * @return <code>Params</code>
	  */
	public static Params parseParams(String queryParms) {
		// The bytes are taken in the default charset before the null check, so a null argument
		// throws here instead of returning null.
		queryParms = PSHttpUtil.convUTF8psft(queryParms.getBytes());
		if (queryParms == null) {
			return null;
		}
		// A leading "?" and one trailing "&" are dropped, and empty tokens are skipped. For
		// example, "?a=1&&b=2&" yields a=1 and b=2.
		if (queryParms.startsWith("?")) {
			queryParms = queryParms.substring(1);
		}
		if (queryParms.endsWith("&")) {
			queryParms = queryParms.substring(0, queryParms.length() -1);
		}
		StringTokenizer st = new StringTokenizer(queryParms, "&");
		Params parms = new Params();
		while (st.hasMoreTokens()) {
			parms.addParam(Param.parseParam(st.nextToken()));
		}
		return parms;
	}
	
	/** returns  parameter values for the given name
	  * @param <code>String</code> name
	  * @return String[]
	  */
	public String[] getParamameterValues(String key) {
		// Returns null both for a missing key and for a value that is neither a String nor a list.
		Object v = get(key);
		if (v == null) {
			return null;
		}
		if (v instanceof ArrayList) {
			return (String[])((ArrayList)v).toArray(new String[0]);
		} else if (v instanceof String) {
			return new String[]{(String)v};
		}
		return null;
	}
	
	/** 
	  * @param <code>Param</code> parameter
	  */
	public void addParam(Param param) {
		super.put(param.getName(), param.getValue());
	}
	
	/** size of the Param collection
	  * @return int size of the collection
	  */
	public int size() {
		return	super.size();
	}
	
	/**
	  * @return <code>String</code> String representation of the collection
	  */
	public String toString() {
		synchronized (this) {
			// An empty collection gives "", not null.
			if (size() == 0) {
				return "";
			}
			Set keys = keySet();
			Iterator it = keys.iterator();
			StringBuffer buf = new StringBuffer();
			while (it.hasNext()) {
				String key = (String) it.next();
				String [] values = getParamameterValues(key);
				// Each value repeats its key, so a -> [1, 2] prints as "a=1&a=2". The trailing "&"
				// is cut afterwards.
				for (int i=0;i < values.length; ++i) {
					buf.append(key).append("=");
					buf.append(values[i]);
					buf.append("&");
				}
			}
			String str = buf.toString();
			if (str.endsWith("&")) {
				str = str.substring(0, str.length() - 1);
			}
			return str;
		}
	}
}
