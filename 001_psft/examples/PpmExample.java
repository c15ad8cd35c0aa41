import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;
import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.sun.net.httpserver.HttpServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Example of the performance monitor (README, "The performance monitor"). Run from the source:
 *   java -cp 001_psft/target/classes 001_psft/examples/PpmExample.java listen PPMI-URL SYSTEM-ID PORT
 *     a listener on 127.0.0.1:PORT, registered through PPMI-URL, prints what the monitor posts to it
 *   java -cp 001_psft/target/classes 001_psft/examples/PpmExample.java agent MONITOR-URL
 *     an agent (http: a monitor servlet, file: a file) times a transaction and sends an event
 */
public class PpmExample
{
	public static void main(String[] args) throws Exception
	{
		if (args[0].equals("listen"))
		{
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[3])), 0);
			server.createContext("/", ex -> {
				System.out.println(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				ex.sendResponseHeaders(200, -1);
				ex.close();
			});
			server.start();
			StringWriter sw = new StringWriter();
			PrintWriter os = new PrintWriter(sw);
			SOAPGen.registerNotificationListener(os, "http://127.0.0.1:" + args[3] + "/", "example", 100);
			os.flush();
			// registered the way a monitor of the same system forwards a listener (PSMEMID, PSSYSID)
			HttpURLConnection c = (HttpURLConnection) new URL(args[1]).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Cookie", "pscolid=" + args[3]);
			c.setRequestProperty("PSMEMID", "0");
			c.setRequestProperty("PSSYSID", args[2]);
			c.getOutputStream().write(sw.toString().getBytes(StandardCharsets.UTF_8));
			System.out.println(c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			return;
		}
		IPSPerfLogger log = new IPSPerfLogger() {
			public void log(String msg) { System.out.println(msg); }
			public void log(String msg, Exception e) { System.out.println(msg + ": " + e); }
			public void trace(String msg) { }
			public boolean isTracing() { return false; }
		};
		IPSPerf perf = IPSPerf.init(args[1], "EXAMPLE", "DB", "8.48", 1, "WEBSERVER", false, "" + ProcessHandle.current().pid(),
				"127.0.0.1:8080:-1", "-1", ".", 60000, log, null, null, null, null);
		for (int i = 0; i < 100 && perf.getSampleInterval() == -1; i++)
			Thread.sleep(100);
		perf.setCorrelator(null, 0x14, "PS", "example");
		IPSPerfTransInst t = perf.newTransaction(1, 113, 4).start(null, null, "example transaction");
		Thread.sleep(50);
		t.stop(1, null, null, null);
		IPSPerfParams p = perf.newEvent(1, 601, 4).newParams();
		p.setString(6, "example event");
		perf.newEvent(1, 601, 4).send(p, null);
		perf.unsetCorrelator();
		// the last flush sends what is left at once
		perf.getAgent().shutdown();
	}
}
