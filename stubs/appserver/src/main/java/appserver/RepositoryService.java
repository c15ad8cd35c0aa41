// Stand-in application server (stands in for the real application server domain): the ".GETALL"
// repository query: one REPVALUE per advertised service whose "SVC/<name>" definition the PATTERN
// field matches (from the start).
package appserver;

import java.util.TreeSet;
import java.util.regex.Pattern;

public class RepositoryService implements ServiceHandler
{
	public void handle(Call call)
	{
		String p = call.getString("PATTERN");
		Pattern pattern = Pattern.compile(p == null ? ".*" : p);
		for (String svc : new TreeSet<>(call.server.services().keySet())) {
			String def = "SVC/" + svc;
			if (!svc.startsWith(".") && pattern.matcher(def).lookingAt())
				call.add("REPVALUE", def);
		}
	}
}
