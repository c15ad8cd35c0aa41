// Stand-in application server (stands in for the real application server domain): the page
// services "ICPanel" (components) and ICScript, HomepageT, Template, ICQuery, ICNav, ICWorkList,
// ICLifeEvent, ICTree. Request (after CTX): stream ICServiceReq {str urlLoc, newWinUrlLoc,
// imageURL, cssURL, jsURL, chartURL, int relativeURL, str helpURL, expirePage, startPageScript,
// timeoutWarningScript, langCd, int genExitHelp, byPassSignOn, sslRequired, enableNewWindow, str
// browserType, browserVersion, browserPlatform, appServer, compression, int maxSavedState,
// timezoneOffset, sessionTimeout, warningTimeout, processingWait, str authTokenDomain, int inPortal,
// connectionInfo, elementNum, str target, nextWindow, int count}, frame ICStatusBlock (the state
// blob of the page the browser is on, as this server wrote it), stream RequestObject {str method,
// fullURI, query, pathInfo, remoteAddr, serverName, int port, int n × (str name, int m × str value),
// headers, cookies}. The state blob is a stream ICState {int stateNum, str contentId, int n × (str
// field, str value)}.
// Reply: ICPanelRep {str charset, str redirectURL, int stateNum, int firstSavedStateNum, bin page},
// frame ICStatusBlock with the new state, ICContentList {int n × (str name, str language, str form,
// int version, str format, short object type, short content type, str keys, bin data)}: a component
// page names the style sheet content.SITESTYLE (version content.SITESTYLE.version) under the cssURL
// asked for, sent without data; ContentType {str}, Headers
// {int n × (str, str)}, Cookies {int 0}, RedirectURL {str}.
// The page is computed from the content id of the path (/site/portal/node/type/MENU.COMPONENT.MARKET),
// the component of the data set (component.MENU.COMPONENT.title/fields/permission), the user, the
// state number (one more than the blob's, or than ICOverWriteState's when the web server put a
// cached state in place) and the field values: posted ones, else the blob's. A request with
// FolderPath gets that menu, with the headers the web server caches it by (PSCache-Control,
// PortalCacheContent, PSCache-Personalized); a pagelet asked with PSCache-Control (the web server
// then sends SpecialBlob) is answered as the cached state 9000000. Each call prints a line.
package appserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ICPanelService implements ServiceHandler
{
	static final String STYLE = "SITESTYLE";
	/** the state a cached pagelet is answered as */
	static final int SPECIAL = 9000000;

	public void handle(Call call) throws IOException, CallError
	{
		AppData.User u = Ctx.signedOn(call);
		BufReader.Item req = call.stream("ICServiceReq");
		req.getString();
		req.getString();
		req.getString();
		String cssURL = req.getString();
		req.getString();
		req.getString();
		req.getInt();
		for (int i = 0; i < 5; i++)
			req.getString();
		for (int i = 0; i < 4; i++)
			req.getInt();
		for (int i = 0; i < 5; i++)
			req.getString();
		int maxSaved = req.getInt();
		for (int i = 0; i < 4; i++)
			req.getInt();
		req.getString();
		req.getInt();
		req.getInt();
		int element = req.getInt();

		BufReader.Item ro = call.stream("RequestObject");
		String method = ro.getString();
		String uri = ro.getString().replaceFirst("\\?.*", "");
		String query = ro.getString();
		String pathInfo = ro.getString();
		ro.getString();
		ro.getString();
		ro.getInt();
		Map<String, String> params = new LinkedHashMap<>();
		for (int n = ro.getInt(); n > 0; n--) {
			String name = ro.getString();
			int m = ro.getInt();
			for (int j = 0; j < m; j++) {
				String v = ro.getString();
				if (j == 0)
					params.put(name, v);
			}
		}

		// the state the browser was on
		int prevState = 0;
		String prevId = "";
		Map<String, String> values = new LinkedHashMap<>();
		BufReader blob = call.request().frame("ICStatusBlock");
		BufReader.Item st = blob == null ? null : blob.stream("ICState");
		if (st != null) {
			prevState = st.getInt();
			prevId = st.getString();
			for (int n = st.getInt(); n > 0; n--)
				values.put(st.getString(), st.getString());
		}
		// a cached state the web server put in place of the state it numbers so
		BufReader.Item over = call.request().stream("ICOverWriteState");
		if (over != null)
			prevState = over.getInt();
		boolean special = call.request().stream("SpecialBlob") != null;
		System.out.println(call.service + " " + u.id + " " + pathInfo + (query.isEmpty() ? "" : "?" + query));

		String[] path = pathInfo.split("/");
		String contentId = path.length > 5 ? path[5] : "";
		if (!contentId.equals(prevId))
			values.clear();
		int state = special ? SPECIAL : prevState + 1;
		String contentType = "text/html";
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("Cache-Control", "no-cache");
		String page;
		if (params.containsKey("FolderPath"))
			page = menu(call.server.data(), params.get("FolderPath"), u, uri.replaceFirst("/[^/]*/[^/]*$", "/c/"), headers);
		else if (!call.service.equals("ICPanel"))
			page = other(call.service, contentId, u, params);
		else
			page = component(call.server.data(), contentId, u, uri, cssURL, state, element,
				"POST".equalsIgnoreCase(method) ? params : new LinkedHashMap<>(), values);
		if (call.service.equals("ICScript") && !params.containsKey("FolderPath"))
			contentType = "text/plain";

		BufWriter reply = new BufWriter();
		reply.stream("ICPanelRep").putString("UTF-8").putString("").putInt(state)
			.putInt(special ? state : Math.max(1, state - Math.max(1, maxSaved) + 1)).putBin(page.getBytes(StandardCharsets.UTF_8)).end();
		BufWriter.Item frame = reply.frame("ICStatusBlock");
		BufWriter.Item s = frame.stream("ICState").putInt(state).putString(contentId).putInt(values.size());
		for (Map.Entry<String, String> e : values.entrySet())
			s.putString(e.getKey()).putString(e.getValue());
		s.end();
		frame.end();
		// the style sheet the component pages name, without its text: the web server asks for it
		// (GetContentObj) when it has not got this version
		BufWriter.Item content = reply.stream("ICContentList");
		if (page.contains("rel=\"stylesheet\"")) {
			content.putInt(1).putString(STYLE).putString("ENG").putString("")
				.putInt(Integer.parseInt(call.server.data().props.getProperty("content." + STYLE + ".version", "1")))
				.putString("css").putShort((short) 2).putShort((short) 0).putString("").putBin(new byte[0]);
		} else
			content.putInt(0);
		content.end();
		reply.stream("ContentType").putString(contentType).end();
		BufWriter.Item h = reply.stream("Headers").putInt(headers.size());
		for (Map.Entry<String, String> e : headers.entrySet())
			h.putString(e.getKey()).putString(e.getValue());
		h.end();
		reply.stream("Cookies").putInt(0).end();
		reply.stream("RedirectURL").putString("").end();
		call.reply(reply);
	}

	/**
	 * the menu of the folder FolderPath ends with: links to the components of that menu the user may
	 * open, after the user's favorites (user.<id>.favorites); headers gets how the web server may
	 * cache it: public, or private when an item needs a permission, for menu.maxage seconds, and
	 * personalized when it shows favorites
	 */
	private static String menu(AppData data, String folderPath, AppData.User u, String base, Map<String, String> headers)
	{
		String folder = folderPath.substring(folderPath.lastIndexOf('.') + 1);
		List<String> favorites = AppData.list(data.props.getProperty("user." + u.id + ".favorites"));
		StringBuilder b = new StringBuilder("<html>\n<head><title>Menu ").append(esc(folder)).append("</title></head>\n<body>\n");
		if (!favorites.isEmpty())
			b.append("<p>Favorites of ").append(esc(u.id)).append(": ").append(esc(String.join(", ", favorites))).append("</p>\n");
		boolean restricted = false;
		String prefix = "component." + folder + ".";
		for (String k : new TreeSet<>(data.props.stringPropertyNames()))
			if (k.startsWith(prefix) && k.endsWith(".title")) {
				String permission = data.props.getProperty(k.replaceFirst("title$", "permission"), "");
				restricted |= !permission.isEmpty();
				if (permission.isEmpty() || u.permissions.contains(permission))
					b.append("<a href=\"").append(esc(base + k.substring(10, k.length() - 6))).append(".GBL\">")
						.append(esc(data.props.getProperty(k))).append("</a>\n");
			}
		headers.put("PSCache-Control", (restricted ? "private" : "public") + ",max-age=" + data.props.getProperty("menu.maxage", "600"));
		headers.put("PortalCacheContent", folderPath);
		if (!favorites.isEmpty())
			headers.put("PSCache-Personalized", "true");
		return b.append("</body>\n</html>\n").toString();
	}

	/** the page of a component; values holds the field values kept in the state and is updated */
	private static String component(AppData data, String contentId, AppData.User u, String action, String cssURL, int state,
			int element, Map<String, String> posted, Map<String, String> values)
	{
		String[] id = contentId.split("\\.");
		String key = "component." + (id.length > 1 ? id[0] + "." + id[1] : contentId) + ".";
		String title = data.props.getProperty(key + "title");
		StringBuilder b = new StringBuilder("<html>\n<head><title>");
		if (title == null)
			return b.append("Page not found</title></head>\n<body><p>The component ").append(esc(contentId))
				.append(" does not exist.</p></body>\n</html>\n").toString();
		String permission = data.props.getProperty(key + "permission", "");
		if (!permission.isEmpty() && !u.permissions.contains(permission))
			return b.append("Not authorized</title></head>\n<body><p>You are not authorized to access ")
				.append(esc(title)).append(".</p></body>\n</html>\n").toString();
		List<String> fields = new ArrayList<>(AppData.list(data.props.getProperty(key + "fields", "")));
		for (String f : fields)
			if (posted.containsKey(f))
				values.put(f, posted.get(f));
		b.append(esc(title)).append("</title>\n<link rel=\"stylesheet\" href=\"").append(esc(cssURL)).append("/")
			.append(STYLE).append("_").append(data.props.getProperty("content." + STYLE + ".version", "1"))
			.append(".css\"></head>\n<body>\n<h1>").append(esc(title)).append("</h1>\n");
		b.append("<p>User ").append(esc(u.id)).append(", market ").append(esc(id.length > 2 ? id[2] : ""))
			.append(", state ").append(state).append("</p>\n");
		if ("Save".equals(posted.get("ICAction")))
			b.append("<p>Saved.</p>\n");
		b.append("<form method=\"post\" action=\"").append(esc(action)).append("\">\n");
		b.append("<input type=\"hidden\" name=\"ICStateNum\" value=\"").append(state).append("\">\n");
		b.append("<input type=\"hidden\" name=\"ICElementNum\" value=\"").append(element).append("\">\n");
		for (String f : fields)
			b.append(esc(f)).append(" <input type=\"text\" name=\"").append(esc(f)).append("\" value=\"")
				.append(esc(values.getOrDefault(f, ""))).append("\">\n");
		return b.append("<input type=\"submit\" name=\"ICAction\" value=\"Save\">\n</form>\n</body>\n</html>\n").toString();
	}

	/** the answer of the other IC services: what ran, for whom, with which parameters */
	private static String other(String service, String contentId, AppData.User u, Map<String, String> params)
	{
		StringBuilder b = new StringBuilder(service).append(' ').append(contentId).append(" for ").append(u.id);
		for (Map.Entry<String, String> e : params.entrySet())
			b.append(' ').append(e.getKey()).append('=').append(e.getValue());
		return service.equals("ICScript") ? b.append('\n').toString()
			: "<html>\n<body><p>" + esc(b.toString()) + "</p></body>\n</html>\n";
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
