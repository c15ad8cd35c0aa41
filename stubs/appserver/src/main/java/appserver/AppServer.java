// Stand-in application server (stands in for the real application server domain that the web
// server reaches through the Jolt client). Listens on 127.0.0.1 for the Jolt stand-in (wire format
// in stubs/web bea/jolt/JoltSession.java) and dispatches each call to the ServiceHandler
// registered under the service name. Start: java -cp appserver.jar appserver.AppServer [port]
// (or -Dappserver.port=...); port 0 picks a free port. Data: appserver/data.properties.
package appserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer
{
	private final Map<String, ServiceHandler> services = new ConcurrentHashMap<>();
	private final AppData data;
	private ServerSocket listener;

	public AppServer() throws IOException
	{
		this(AppData.load());
	}

	public AppServer(AppData data)
	{
		this.data = data;
		register(".GETALL", new RepositoryService());
		register("GetCertificate", new CertificateService());
		register("StmGetTimeOut", new TimeOutService());
		register("StmChgPswd", new ChangePasswordService());
		register("KeyStore", new KeyStoreService());
		register("FileAttach", new FileAttachService());
		register("PpmMonSvc", new PpmMonService());
		register("PSSession", new PSSessionService());
		register("PSBusComp", new PSBusCompService());
		for (String ic : new String[] { "ICPanel", "ICScript", "HomepageT", "Template", "ICQuery", "ICNav", "ICWorkList", "ICLifeEvent", "ICTree" })
			register(ic, new ICPanelService());
		register("GetWebProfile", new WebProfileService());
		register("CheckRptAuth", new ReportAuthService());
		register("CheckAttAuth", new ReportAuthService());
		register("CheckUserRole", new UserRoleService());
		register("GetBOEReportInfo", new BOEReportService());
		register("GetContentObj", new ContentService());
		register("GetAppImages", new ContentService());
	}

	public void register(String service, ServiceHandler handler)
	{
		services.put(service, handler);
	}

	public Map<String, ServiceHandler> services()
	{
		return services;
	}

	public AppData data()
	{
		return data;
	}

	public synchronized AppServer start(int port) throws IOException
	{
		listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::acceptLoop, "appserver-" + getPort());
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort()
	{
		return listener.getLocalPort();
	}

	public synchronized void stop() throws IOException
	{
		if (listener != null)
			listener.close();
	}

	private void acceptLoop()
	{
		while (!listener.isClosed()) {
			try {
				Socket s = listener.accept();
				Thread t = new Thread(() -> serve(s), "appserver-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// listener closed
			}
		}
	}

	private void serve(Socket s)
	{
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
			if (!"OPEN".equals(in.readUTF()))
				return;
			String user = in.readUTF();
			String role = in.readUTF();
			String appPwd = in.readUTF();
			if (!data.appPassword.equals(appPwd)) {
				out.writeInt(8);
				out.writeUTF("invalid application password");
				out.flush();
				return;
			}
			out.writeInt(0);
			out.writeUTF("");
			out.flush();
			while (true) {
				String op = in.readUTF();
				if (!"CALL".equals(op))
					return;
				String svc = in.readUTF();
				Call call = new Call(this, svc, user, role, readFields(in));
				ServiceHandler h = services.get(svc);
				try {
					if (h == null)
						throw CallError.service(6, "service " + svc + " is not advertised");
					h.handle(call);
					out.writeInt(0);
					writeFields(out, call.output);
				} catch (CallError e) {
					out.writeInt(e.application ? 2 : 1);
					out.writeInt(e.code);
					out.writeUTF(String.valueOf(e.getMessage()));
					if (e.application) {
						Map<String, List<Object>> f = new LinkedHashMap<>();
						if (e.reply != null)
							f.computeIfAbsent("PURCHASE", k -> new ArrayList<>()).add(e.reply);
						writeFields(out, f);
					}
				} catch (IOException | RuntimeException e) {
					out.writeInt(1);
					out.writeInt(10);
					out.writeUTF(svc + " failed: " + e);
				}
				out.flush();
			}
		} catch (EOFException e) {
			// client went away
		} catch (IOException e) {
			// connection lost
		}
	}

	static Map<String, List<Object>> readFields(DataInputStream in) throws IOException
	{
		Map<String, List<Object>> fields = new LinkedHashMap<>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String name = in.readUTF();
			byte type = in.readByte();
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			fields.computeIfAbsent(name, k -> new ArrayList<>()).add(type == 'B' ? b : new String(b, StandardCharsets.UTF_8));
		}
		return fields;
	}

	static void writeFields(DataOutputStream out, Map<String, List<Object>> fields) throws IOException
	{
		int n = 0;
		for (List<Object> l : fields.values())
			n += l.size();
		out.writeInt(n);
		for (Map.Entry<String, List<Object>> e : fields.entrySet())
			for (Object v : e.getValue()) {
				byte[] b = v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes(StandardCharsets.UTF_8);
				out.writeUTF(e.getKey());
				out.writeByte(v instanceof byte[] ? 'B' : 'S');
				out.writeInt(b.length);
				out.write(b);
			}
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("appserver.port", 9000);
		AppServer server = new AppServer().start(port);
		System.out.println("application server stand-in listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
