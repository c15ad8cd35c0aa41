// Stand-in application server (stands in for the real application server domain): "GetWebProfile"
// service. Request stream GetWebProfileReq {int nSites, per site: str name, int n × (str key,
// str value)}; the web profile asked for is the site's WEBPROFILENAME. Reply, for the first site:
// config_prop {int n, str group, n × (str property, str value), ..., int 0} (a lone 0 when the
// data set has no such profile), langs_prop {one group per language: LANGUAGE_CD, ISO_LOCALE,
// INSTALLED, DIRECTIONALITY; int 0}, cookierules.xml {int 7, str group, 7 × (str field, str value):
// sequence, name, forward domain, block domain, delete on logout, proxied, secure; ...; int 0},
// browserprops.xml {int 4, str group, 4 × (str field, str value): sequence, description, user
// agent id, cache home page; ...; int 0}. Data: webprofile.<name>.<PROPERTY>=value,
// webprofile.<name>.languages=LANG:locale:installed:direction,...,
// webprofile.<name>.cookie.<n>=name|forward|block|deleteOnLogout|proxied|secure,
// webprofile.<name>.browser.<n>=user agent id|cacheHomePage.
package appserver;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class WebProfileService implements ServiceHandler
{
	public void handle(Call call) throws IOException, CallError
	{
		BufReader.Item req = call.stream("GetWebProfileReq");
		if (req.getInt() < 1)
			throw CallError.service(10, "GetWebProfile: no site");
		req.getString();	// site name
		String profile = "";
		for (int n = req.getInt(); n > 0; n--) {
			String key = req.getString(), value = req.getString();
			if (key.equals("WEBPROFILENAME"))
				profile = value;
		}
		String prefix = "webprofile." + profile + ".";
		Map<String, String> props = new TreeMap<>();
		for (String k : call.server.data().props.stringPropertyNames())
			if (k.startsWith(prefix))
				props.put(k.substring(prefix.length()), call.server.data().props.getProperty(k));

		BufWriter reply = new BufWriter();
		BufWriter.Item cfg = reply.stream("config_prop");
		Map<String, String> plain = new TreeMap<>(props);
		plain.keySet().removeIf(k -> k.equals("languages") || k.startsWith("cookie.") || k.startsWith("browser."));
		if (!plain.isEmpty()) {
			cfg.putInt(plain.size()).putString(profile);
			for (Map.Entry<String, String> e : plain.entrySet())
				cfg.putString(e.getKey()).putString(e.getValue());
		}
		cfg.putInt(0).end();

		BufWriter.Item langs = reply.stream("langs_prop");
		for (String l : AppData.list(props.get("languages"))) {
			String[] f = l.split(":");
			langs.putInt(4).putString(f[0]).putString("LANGUAGE_CD").putString(f[0]).putString("ISO_LOCALE").putString(f[1])
				.putString("INSTALLED").putString(f[2]).putString("DIRECTIONALITY").putString(f[3]);
		}
		langs.putInt(0).end();

		BufWriter.Item cookies = reply.stream("cookierules.xml");
		String[] cookieFields = { "COOKIENAME", "FORWARDDOMAIN", "BLOCKDOMAIN", "DELETEONLOGOUT", "PROXIED", "SECURE" };
		for (int i = 1; props.containsKey("cookie." + i); i++) {
			String[] f = props.get("cookie." + i).split("\\|", -1);
			cookies.putInt(7).putString("cookie").putString("SEQNUM").putString(String.valueOf(i));
			for (int j = 0; j < cookieFields.length; j++)
				cookies.putString(cookieFields[j]).putString(f[j]);
		}
		cookies.putInt(0).end();

		BufWriter.Item browsers = reply.stream("browserprops.xml");
		for (int i = 1; props.containsKey("browser." + i); i++) {
			String[] f = props.get("browser." + i).split("\\|", -1);
			browsers.putInt(4).putString("browser").putString("SEQNUM").putString(String.valueOf(i))
				.putString("DESCR").putString("browser " + i).putString("USERAGENTID").putString(f[0])
				.putString("CACHEHOMEPAGE").putString(f[1]);
		}
		browsers.putInt(0).end();
		call.reply(reply);
	}
}
