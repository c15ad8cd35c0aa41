package psft.pt8.clearlist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psft.pt8.net.WriteStream;

/**
 * Per application server: the versions of the cached objects this client holds, and the listeners
 * (by manager type) to tell when the server clears them. Server names are compared in the form
 * NetSession.getCurrentAppServer gives ("host_port"), so "//host:port" finds the same repository.
 */
public class MgrRepository
{
	private static final Map repositories = new HashMap();

	private final Map versions = new LinkedHashMap();	// "type/key" -> Integer version
	private final Map listeners = new HashMap();		// type -> List of IListen

	public static String normalize(String appServer)
	{
		if (appServer == null)
			return "";
		return appServer.substring(appServer.lastIndexOf('/') + 1).replace(':', '_');
	}

	public static MgrRepository getMgrRepository(String appServer)
	{
		String name = normalize(appServer);
		synchronized (repositories) {
			MgrRepository rep = (MgrRepository) repositories.get(name);
			if (rep == null) {
				rep = new MgrRepository();
				repositories.put(name, rep);
			}
			return rep;
		}
	}

	public synchronized void addListner(String mgrType, IListen l)
	{
		List list = (List) listeners.get(mgrType);
		if (list == null) {
			list = new ArrayList();
			listeners.put(mgrType, list);
		}
		if (!list.contains(l))
			list.add(l);
	}

	public synchronized int getVersion(int mgrType, String key)
	{
		Integer v = (Integer) versions.get(mgrType + "/" + key);
		return v == null ? 0 : v.intValue();
	}

	// the server cleared one object: record its new version and tell the listeners of its type
	public void changed(IMgrKey key, int version)
	{
		List copy;
		synchronized (this) {
			versions.put(key.getMgrType() + "/" + key.getKey(), Integer.valueOf(version));
			List list = (List) listeners.get(String.valueOf(key.getMgrType()));
			copy = list == null ? new ArrayList() : new ArrayList(list);
		}
		for (Iterator it = copy.iterator(); it.hasNext();)
			((IListen) it.next()).MgrChanged(key);
	}

	// the server cleared everything
	public void bulkChange()
	{
		List copy = new ArrayList();
		synchronized (this) {
			versions.clear();
			for (Iterator it = listeners.values().iterator(); it.hasNext();)
				copy.addAll((List) it.next());
		}
		for (Iterator it = copy.iterator(); it.hasNext();)
			((IListen) it.next()).BulkChange();
	}

	// int count, then per object: int manager type, str key, int version
	public synchronized void serializeVersions(WriteStream strm) throws IOException
	{
		strm.putInt(versions.size());
		for (Iterator it = versions.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			String k = (String) e.getKey();
			int slash = k.indexOf('/');
			strm.putInt(Integer.parseInt(k.substring(0, slash)));
			strm.putString(k.substring(slash + 1));
			strm.putInt(((Integer) e.getValue()).intValue());
		}
	}
}
