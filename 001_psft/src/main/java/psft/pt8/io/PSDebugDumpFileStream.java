package psft.pt8.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import psft.pt8.net.NetSession;

/**
 * Dump file of one service request: a text header (label, service, application server, user,
 * time) followed by a hex dump of the request buffer. Files go to the directory named by the
 * system property "psft.dumpdir", else the temp directory.
 */
public class PSDebugDumpFileStream extends FileOutputStream
{
	private static int seq = 0;

	public PSDebugDumpFileStream(NetSession session, String svcName, String label, byte[] data,
			String appServer, String oprId) throws IOException
	{
		super(dumpFile(svcName, appServer));
		StringBuffer sb = new StringBuffer();
		sb.append("Service: ").append(svcName).append('\n');
		sb.append("Label: ").append(label).append('\n');
		sb.append("AppServer: ").append(appServer).append('\n');
		sb.append("OprId: ").append(oprId).append('\n');
		sb.append("Date: ").append(new Date()).append('\n');
		sb.append("Length: ").append(data == null ? 0 : data.length).append('\n');
		for (int i = 0; data != null && i < data.length; i += 16) {
			sb.append(String.format("%08x ", i));
			for (int j = i; j < i + 16 && j < data.length; j++)
				sb.append(String.format(" %02x", data[j] & 0xff));
			sb.append('\n');
		}
		write(sb.toString().getBytes("UTF-8"));
	}

	private static synchronized File dumpFile(String svcName, String appServer)
	{
		String dir = System.getProperty("psft.dumpdir", System.getProperty("java.io.tmpdir"));
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return new File(dir, "jolt_" + appServer + "_" + svcName + "_" + stamp + "_" + (seq++) + ".dmp");
	}
}
