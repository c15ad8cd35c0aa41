// Stand-in application server (stands in for the real application server domain): one service
// call: the named input fields from the Jolt client, the output fields and the connection's state.
package appserver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Call
{
	public final AppServer server;
	public final String service;
	public final String joltUser;	// user and role the session was opened with
	public final String joltRole;
	final Map<String, List<Object>> input;
	final Map<String, List<Object>> output = new LinkedHashMap<>();
	private BufReader request;

	Call(AppServer server, String service, String joltUser, String joltRole, Map<String, List<Object>> input)
	{
		this.server = server;
		this.service = service;
		this.joltUser = joltUser;
		this.joltRole = joltRole;
		this.input = input;
	}

	public String getString(String field)
	{
		List<Object> l = input.get(field);
		if (l == null)
			return null;
		Object v = l.get(0);
		try {
			return v instanceof byte[] ? new String((byte[]) v, "UTF-8") : (String) v;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the PURCHASE buffer of the request */
	public BufReader request() throws IOException, CallError
	{
		if (request == null) {
			List<Object> l = input.get("PURCHASE");
			if (l == null || !(l.get(0) instanceof byte[]))
				throw CallError.service(10, service + ": no PURCHASE buffer");
			request = new BufReader((byte[]) l.get(0));
		}
		return request;
	}

	/** the named stream of the request, or a service error if it is missing */
	public BufReader.Item stream(String name) throws IOException, CallError
	{
		BufReader.Item s = request().stream(name);
		if (s == null)
			throw CallError.service(10, service + ": no " + name + " stream");
		return s;
	}

	public void add(String field, Object value)
	{
		output.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
	}

	public void reply(BufWriter buf)
	{
		output.remove("PURCHASE");
		add("PURCHASE", buf.toBytes());
	}

	/** an application error whose reply holds an SMM.Catalog message (set, number, text) */
	public static CallError catalogError(int code, int msgSet, int msgNum, String text) throws IOException
	{
		BufWriter b = new BufWriter().returnCode(code);
		BufWriter.Item f = b.frame("SMM.Catalog");
		f.stream("").putInt(0).putInt(msgSet).putInt(msgNum).putString(text).putString("").end();
		f.end();
		return CallError.application(code, text, b.toBytes());
	}
}
