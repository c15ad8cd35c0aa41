// Stand-in for the Jolt client library (bea.jolt): one service of the application server, called
// over a JoltSession with named input fields; the reply fields are read after call().
package bea.jolt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JoltRemoteService
{
	private final String name;
	private final JoltSession session;
	private final Map input = new LinkedHashMap();
	private Map reply = new LinkedHashMap();

	public JoltRemoteService(String name, JoltSession session) throws ServiceException
	{
		if (session == null || !session.isAlive())
			throw new ServiceException(100, "no session to call " + name + " on");
		this.name = name;
		this.session = session;
	}

	public String getName()
	{
		return name;
	}

	public void setString(String field, String value)
	{
		set(field, value);
	}

	public void setBytes(String field, byte[] value, int len)
	{
		byte[] b = new byte[len];
		System.arraycopy(value, 0, b, 0, len);
		set(field, b);
	}

	private void set(String field, Object value)
	{
		List l = new ArrayList();
		l.add(value);
		input.put(field, l);
	}

	public void call(Object transaction)
	{
		reply = new LinkedHashMap();
		session.call(name, input, this);
	}

	void setReply(Map fields)
	{
		reply = fields;
	}

	public int getOccurrenceCount(String field)
	{
		List l = (List) reply.get(field);
		return l == null ? 0 : l.size();
	}

	public byte[] getBytesDef(String field, byte[] def)
	{
		List l = (List) reply.get(field);
		return (l == null || !(l.get(0) instanceof byte[])) ? def : (byte[]) l.get(0);
	}

	public String getStringItemDef(String field, int index, String def)
	{
		List l = (List) reply.get(field);
		return (l == null || index >= l.size()) ? def : String.valueOf(l.get(index));
	}
}
