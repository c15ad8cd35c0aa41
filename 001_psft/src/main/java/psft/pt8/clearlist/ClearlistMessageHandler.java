package psft.pt8.clearlist;

import java.io.IOException;

import psft.pt8.net.NetService;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.ServiceMessageHandler;

/**
 * Handles the SMM.ClearList messages of a reply (cached objects the server cleared) and passes
 * every other message to the handler it wraps.
 */
public class ClearlistMessageHandler implements ServiceMessageHandler
{
	public static final String CLEARLIST_TYPE = "ClearList";

	private final ServiceMessageHandler m_inner;

	public ClearlistMessageHandler(ServiceMessageHandler inner)
	{
		m_inner = inner;
	}

	public boolean messageReceived(String type, ReadFrame frame, NetService svc) throws IOException
	{
		if (CLEARLIST_TYPE.equals(type)) {
			String appServer = svc.getSession() != null ? svc.getSession().getCurrentAppServer() : "";
			new CClearlistManager(appServer).processClearList(frame.getFirstStream(null));
			return true;
		}
		return m_inner != null && m_inner.messageReceived(type, frame, svc);
	}
}
