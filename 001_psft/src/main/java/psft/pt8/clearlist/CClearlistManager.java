package psft.pt8.clearlist;

import java.io.IOException;

import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 * Clear-list handling of one application server: sends the versions of the cached objects in the
 * CTX stream, and applies the clear list the server answers with (stream of an SMM.ClearList
 * frame: int bulk (1 = clear everything), int count, count x (int manager type, str key,
 * int version)).
 */
public class CClearlistManager
{
	private final MgrRepository m_rep;

	public CClearlistManager(String appServer)
	{
		m_rep = MgrRepository.getMgrRepository(appServer);
	}

	public void serializeVersions(WriteStream ctx) throws IOException
	{
		m_rep.serializeVersions(ctx);
	}

	public void processClearList(ReadStream strm) throws IOException
	{
		if (strm.getInt() == 1)
			m_rep.bulkChange();
		int n = strm.getInt();
		for (int i = 0; i < n; i++) {
			int type = strm.getInt();
			String key = strm.getString();
			int version = strm.getInt();
			IMgrKey k = (type == MgrKeyURL.MGR_URL) ? new MgrKeyURL(key) : new MgrKey(type, key);
			m_rep.changed(k, version);
		}
	}
}
