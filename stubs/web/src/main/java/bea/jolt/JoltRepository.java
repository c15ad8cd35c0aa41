// Stand-in for the Jolt client library (bea.jolt): the cache of service definitions read from the
// server's repository (.GETALL).
package bea.jolt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class JoltRepository implements Serializable
{
	private final List definitions = new ArrayList();

	public synchronized void setCache(Enumeration defs)
	{
		definitions.clear();
		while (defs.hasMoreElements()) {
			Object d = defs.nextElement();
			if (d != null)
				definitions.add(d.toString());
		}
	}

	public synchronized boolean isCached(String service)
	{
		for (int i = 0; i < definitions.size(); i++) {
			String d = (String) definitions.get(i);
			if (d.equals("SVC/" + service) || d.startsWith("SVC/" + service + ":"))
				return true;
		}
		return false;
	}
}
