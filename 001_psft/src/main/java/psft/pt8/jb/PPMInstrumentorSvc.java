/*
 * Sends one numbered command to the PpmMonSvc service and parses the reply into package-visible
 * fields that PPMInstrumentorDBInterface reads after requestService. serializeRequest writes the
 * command, deserializeReply fills m_sMonitorUrl or m_systemInfo according to that same command,
 * and toLoggerString names the command for logs.
 */
package psft.pt8.jb;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.common.SystemInfo;

import java.io.IOException;
import java.io.Serializable;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;
import psft.pt8.util.PIAPerfEnv;

public class PPMInstrumentorSvc extends NetReqRepSvc implements Serializable {

	private static final String PPMMONSVC = "PpmMonSvc";
	private static final String PPMMONSVC_STREAM = "PpmMonSvc";


	private NetSession m_session = null;
	private int m_msgCmd = -1;

	// these are required to adjust the buffer size allocations
	static int lastSize = 1024;

	// return values
	String m_sMonitorUrl = null;
	SystemInfo m_systemInfo = null;

	public PPMInstrumentorSvc(
		NetSession session,
		int cmd,
		IPSPerf perf,
		PIAPerfEnv perfenv)
		throws IOException {
		super(session, PPMMONSVC, perf, perfenv);
		m_session = session;
		m_msgCmd = cmd;
		super.SetClearlistMessageHandler();
	}
	/**
	 * All members must be set before serialize !!!
	 */
	public void serializeRequest() throws IOException {
		super.serializeRequest();

		// lastSize is static and shared by all instances: after a request measuring 300 bytes it
		// stays 1024 and the next stream starts at 2048; after 5000 bytes the next starts at
		// 10000.
		WriteStream stream =
			createWriteStream(PPMMONSVC_STREAM, lastSize * 2);
		stream.putInt(m_msgCmd);

		// With only a default branch, every command writes just its int.
		switch (m_msgCmd) {
				// add code here for writing data required in each case
			default :
				stream.commitToParent();
				lastSize = stream.getSize();
				if (lastSize < 1024)
					lastSize = 1024;
				stream.commitToParent();
		}
	}

	public void deserializeReply() throws IOException {
		ReadStream stream = getFirstStream(PPMMONSVC_STREAM);
		// Only the monitor-URL and system-information commands read data; for any other command
		// both result fields stay null.
		switch (m_msgCmd) {
				// add code here for reading data required in each case
			case MSG_GET_MONITOR_URL :
				m_sMonitorUrl = stream.getString();
				break;
			case MSG_GET_SYSTEM_INFO :
				m_systemInfo = new SystemInfo();
				// The three strings are read in this order, which must match the order the reply
				// holds them.
				m_systemInfo.m_sGUID = stream.getString();
				m_systemInfo.m_sDBName = stream.getString();
				m_systemInfo.m_sToolsRel = stream.getString();
				break;
			default :
				break;
		}
	}

	public String toLoggerString() {
		StringBuffer buf = new StringBuffer();
		buf.append(PPMMONSVC_STREAM);
		buf.append("( ");
		// The range check keeps unknown commands from indexing past the array: command 3 logs
		// GetMonitorUrl, while 7 logs "unknown: 7".
		buf.append(
			m_msgCmd > -1 && m_msgCmd < ServiceNameStrings.length
				? ServiceNameStrings[m_msgCmd]
				: ("unknown: " + m_msgCmd));
		buf.append(" )");
		buf.append(", oprId: ");
		buf.append(
			ssnView != null && ssnView.getOprId() != null
				? ssnView.getOprId()
				: "(null)");
		return buf.toString();
	}

	// service names used in the logger output
	final static String ServiceNameStrings[] =
		{
			"GetAgentId",
			"GetUniquePrefix",
			"GetAgentStatus",
			"GetMonitorUrl",
			"GetMonitorUrlList",
			"GetPpmiUrl",
			"GetSystemInfo" };

	/**
	 * Message commands sent to the PpmMonSvc service.
	 */
	public static final int MSG_GET_AGENTID = 0;
	/**
	 * Values 0 to 6 index ServiceNameStrings, so a new command needs its name at the same
	 * position.
	 */
	public static final int MSG_GET_UNIQUE_PREFIX = 1;
	public static final int MSG_GET_AGENT_STATUS = 2;
	public static final int MSG_GET_MONITOR_URL = 3;
	public static final int MSG_GET_MONITOR_URL_LIST = 4;
	public static final int MSG_GET_PPMI_URL = 5;
	public static final int MSG_GET_SYSTEM_INFO = 6;

}
