// Stand-in for the Jolt client library (bea.jolt): a session with the stand-in application server
// (stubs/appserver) over TCP at APPADDRESS "//host:port". Wire format, all big-endian
// (java.io.Data*Stream):
//   open:  UTF "OPEN", UTF user, UTF role, UTF application password -> int errno (0 = ok), UTF text
//   call:  UTF "CALL", UTF service, fields -> int kind: 0 ok + fields; 1 service error + int errno
//          + UTF text; 2 application error + int code + UTF text + fields
//   close: UTF "CLOSE"
//   fields: int count, then count x (UTF name, byte 'S' or 'B', int length, bytes; strings UTF-8);
//          a name repeated gives further occurrences of that field.
package bea.jolt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JoltSession implements Serializable
{
	private transient Socket socket;
	private transient DataInputStream in;
	private transient DataOutputStream out;
	private transient boolean alive = false;
	private String address = "";
	private final JoltRepository repository = new JoltRepository();

	protected JoltSession()
	{
	}

	public JoltSession(JoltSessionAttributes attrs, String userName, String userRole, String userPassword, String appPassword)
		throws SessionException
	{
		address = attrs.getString("APPADDRESS", "");
		String hp = address.startsWith("//") ? address.substring(2) : address;
		int colon = hp.lastIndexOf(':');
		String host = colon >= 0 ? hp.substring(0, colon) : hp;
		int port;
		try {
			port = Integer.parseInt(hp.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new SessionException(100, "bad APPADDRESS " + address);
		}
		int sendTimeout = attrs.getInt("SENDTIMEOUT", 10);
		int recvTimeout = attrs.getInt("RECVTIMEOUT", 120);
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), sendTimeout > 0 ? sendTimeout * 1000 : 0);
			socket.setSoTimeout(recvTimeout > 0 ? recvTimeout * 1000 : 0);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeUTF("OPEN");
			out.writeUTF(userName == null ? "" : userName);
			out.writeUTF(userRole == null ? "" : userRole);
			out.writeUTF(appPassword == null ? "" : appPassword);
			out.flush();
			int errno = in.readInt();
			String text = in.readUTF();
			if (errno != 0) {
				close();
				throw new SessionException(errno, text);
			}
			alive = true;
		} catch (IOException e) {
			close();
			throw new SessionException(100, "cannot connect to " + address + ": " + e);
		}
	}

	public boolean isAlive()
	{
		return alive && socket != null && !socket.isClosed();
	}

	public JoltRepository getRepository()
	{
		return repository;
	}

	public synchronized void endSession()
	{
		if (isAlive()) {
			try {
				out.writeUTF("CLOSE");
				out.flush();
			} catch (IOException e) {
				// the server is gone already
			}
		}
		close();
	}

	private void close()
	{
		alive = false;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// nothing more to do
		}
	}

	public void finalize()
	{
		close();
	}

	// runs one service call; reply fields go into the remote service
	synchronized void call(String service, Map input, JoltRemoteService svc)
	{
		if (!isAlive())
			throw new ServiceException(100, "bea.jolt.SessionException: session to " + address + " is closed");
		try {
			out.writeUTF("CALL");
			out.writeUTF(service);
			writeFields(out, input);
			out.flush();
			int kind = in.readInt();
			if (kind == 0) {
				svc.setReply(readFields(in));
				return;
			}
			int code = in.readInt();
			String text = in.readUTF();
			if (kind == 1)
				throw new ServiceException(code, text, svc);
			svc.setReply(readFields(in));
			throw new ApplicationException(code, text, svc);
		} catch (SocketTimeoutException e) {
			close();
			throw new ServiceException(100, "bea.jolt.SessionException: Timeout Error calling " + service);
		} catch (IOException e) {
			close();
			throw new ServiceException(100, "bea.jolt.SessionException: connection to " + address + " lost: " + e);
		}
	}

	static void writeFields(DataOutputStream out, Map fields) throws IOException
	{
		int n = 0;
		for (Iterator it = fields.values().iterator(); it.hasNext();)
			n += ((List) it.next()).size();
		out.writeInt(n);
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			List values = (List) e.getValue();
			for (int i = 0; i < values.size(); i++) {
				Object v = values.get(i);
				out.writeUTF((String) e.getKey());
				byte[] b = v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes(StandardCharsets.UTF_8);
				out.writeByte(v instanceof byte[] ? 'B' : 'S');
				out.writeInt(b.length);
				out.write(b);
			}
		}
	}

	static Map readFields(DataInputStream in) throws IOException
	{
		Map fields = new LinkedHashMap();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String name = in.readUTF();
			byte type = in.readByte();
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			List values = (List) fields.get(name);
			if (values == null) {
				values = new ArrayList();
				fields.put(name, values);
			}
			values.add(type == 'B' ? (Object) b : new String(b, StandardCharsets.UTF_8));
		}
		return fields;
	}
}
