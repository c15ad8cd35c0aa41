// Stand-in for the Jolt client library (bea.jolt): session settings (APPADDRESS "//host:port",
// IDLETIMEOUT, SENDTIMEOUT, RECVTIMEOUT in seconds).
package bea.jolt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JoltSessionAttributes implements Serializable
{
	private final Map values = new HashMap();

	public void setString(String name, String value)
	{
		values.put(name, value);
	}

	public void setInt(String name, int value)
	{
		values.put(name, Integer.valueOf(value));
	}

	public String getString(String name, String def)
	{
		Object v = values.get(name);
		return v == null ? def : v.toString();
	}

	public int getInt(String name, int def)
	{
		Object v = values.get(name);
		return v instanceof Integer ? ((Integer) v).intValue() : def;
	}
}
