// Stand-in for oracle.ias.opmn.optic.OpmnQuery, a status query to OPMN. The local OPMN of an
// Oracle home reports the processes listed in <oracle home>/opmn.properties, one per line as
// <ias component>/<process type>=<pid>, e.g. OC4J/psft=4242. Without that file OPMN counts as
// not running.
package oracle.ias.opmn.optic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class OpmnQuery {

	public static final String PROCESS_FILE = "opmn.properties";

	private final String host;
	private final int port;
	private final OpmnHostPort hostPort;
	private final String oracleHome;

	public OpmnQuery(String host, int port, OpmnHostPort hostPort, String oracleHome, boolean secure) {
		this.host = host;
		this.port = port;
		this.hostPort = hostPort;
		this.oracleHome = oracleHome;
	}

	/**
	 * A status query over the scope ("local" instance or whole "farm"), optionally narrowed to one
	 * ias component and one process type.
	 */
	public static String buildDmsQuery(String scope, String iasComponent, String processType) {
		StringBuffer q = new StringBuffer("scope=").append(scope);
		if (iasComponent != null) {
			q.append("&ias-component=").append(iasComponent);
		}
		if (processType != null) {
			q.append("&process-type=").append(processType);
		}
		return q.toString();
	}

	/** The processes (OpmnProcess) the query selects. */
	public List getProc(String query)
		throws OpticBadConnectException, OpticBadRequestException, OpticBadResponseException {
		String scope = null;
		String component = null;
		String type = null;
		StringTokenizer parts = new StringTokenizer(query == null ? "" : query, "&");
		while (parts.hasMoreTokens()) {
			String part = parts.nextToken();
			int eq = part.indexOf('=');
			String name = (eq == -1) ? part : part.substring(0, eq);
			String value = (eq == -1) ? "" : part.substring(eq + 1);
			if (name.equals("scope")) {
				scope = value;
			} else if (name.equals("ias-component")) {
				component = value;
			} else if (name.equals("process-type")) {
				type = value;
			} else {
				throw new OpticBadRequestException("Unknown query item: " + part);
			}
		}
		if (!"farm".equals(scope) && !"local".equals(scope)) {
			throw new OpticBadRequestException("Invalid scope: " + scope);
		}
		if (hostPort != OpmnHostPort.LOCAL || oracleHome == null) {
			throw new OpticBadConnectException("No OPMN at " + host + ":" + port);
		}

		File file = new File(oracleHome, PROCESS_FILE);
		Properties procs = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			procs.load(in);
		} catch (IOException x) {
			throw new OpticBadConnectException("OPMN not running for " + oracleHome + ": " + x.getMessage());
		}

		List result = new ArrayList();
		for (Iterator it = new TreeMap(procs).entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry e = (java.util.Map.Entry) it.next();
			String key = (String) e.getKey();
			int slash = key.indexOf('/');
			if (slash == -1) {
				throw new OpticBadResponseException("Invalid process entry: " + key);
			}
			String c = key.substring(0, slash);
			String t = key.substring(slash + 1);
			if ((component == null || component.equals(c)) && (type == null || type.equals(t))) {
				result.add(new OpmnProcess(c, t, ((String) e.getValue()).trim()));
			}
		}
		return result;
	}
}
