package psft.pt8.gen;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Log of application server (Jolt) calls. When enabled, each call adds lines; "capture" also
 * writes each request to a dump file. The admin page (resetLog) switches both with its query
 * string ("log=on|off", "capture=on|off"), shows the collected lines and clears them.
 */
public class Logger
{
	private static final int MAX_LINES = 1000;
	private static Logger singleton = new Logger();

	private boolean enabled = Boolean.getBoolean("psft.joltlog");
	private boolean capture = false;
	private boolean captureChanged = false;
	private final List lines = new ArrayList();

	public static Logger getSingleton()
	{
		return singleton;
	}

	public synchronized boolean isEnabled()
	{
		return enabled;
	}

	public synchronized boolean isCaptureOn()
	{
		return capture;
	}

	public synchronized boolean isCaptureStateChanged()
	{
		return captureChanged;
	}

	public synchronized void resetStateChange()
	{
		captureChanged = false;
	}

	public synchronized void setCapture(boolean on)
	{
		if (on != capture)
			captureChanged = true;
		capture = on;
	}

	public synchronized void log(String s)
	{
		if (!enabled)
			return;
		if (lines.size() >= MAX_LINES)
			lines.remove(0);
		lines.add(new Date() + " " + s);
	}

	/**
	 * Applies the settings of the query string, returns the collected lines as HTML and clears them.
	 */
	public synchronized String resetLog(String query)
	{
		if (query != null) {
			StringTokenizer t = new StringTokenizer(query, "&");
			while (t.hasMoreTokens()) {
				String p = t.nextToken();
				int eq = p.indexOf('=');
				if (eq < 0)
					continue;
				String name = p.substring(0, eq);
				boolean on = "on".equalsIgnoreCase(p.substring(eq + 1)) || "true".equalsIgnoreCase(p.substring(eq + 1));
				if (name.equalsIgnoreCase("log"))
					enabled = on;
				else if (name.equalsIgnoreCase("capture"))
					setCapture(on);
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<p>log ").append(enabled ? "on" : "off").append(", capture ").append(capture ? "on" : "off").append("</p><pre>");
		for (int i = 0; i < lines.size(); i++)
			sb.append(escape((String) lines.get(i))).append('\n');
		sb.append("</pre>");
		lines.clear();
		return sb.toString();
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
