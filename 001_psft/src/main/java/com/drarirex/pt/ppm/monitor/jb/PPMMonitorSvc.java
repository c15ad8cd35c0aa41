package com.drarirex.pt.ppm.monitor.jb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import psft.pt8.jb.PPMInstrumentorSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;

/**
 * The PpmMonSvc commands only a monitor asks: a unique prefix (reply: int) and the PPMI URLs of
 * the monitors of the system (reply: int count, then that many strings). The request is the
 * instrumentor's: the command number in stream PpmMonSvc.
 */
class PPMMonitorSvc extends PPMInstrumentorSvc
{
	private static final String PPMMONSVC_STREAM = "PpmMonSvc";

	private int m_cmd;

	// return values
	int m_nPrefix = 0;
	List m_urls = null;

	PPMMonitorSvc(NetSession session, int cmd) throws IOException
	{
		super(session, cmd, null, null);
		m_cmd = cmd;
	}

	public void deserializeReply() throws IOException
	{
		ReadStream stream = getFirstStream(PPMMONSVC_STREAM);
		switch (m_cmd)
		{
			case MSG_GET_UNIQUE_PREFIX :
				m_nPrefix = stream.getInt();
				break;
			case MSG_GET_MONITOR_URL_LIST :
				int n = stream.getInt();
				m_urls = new ArrayList(n);
				for (int i = 0; i < n; i++)
					m_urls.add(stream.getString());
				break;
			default :
				super.deserializeReply();
		}
	}
}
