package psft.pt8.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

/**
    JSR168 Portlet URL about the navigations within a Portlet with
	respect to the three parameters:window state, portlet mode, and the type.

    The URL looks like the following example:
    [fileSystemPart].portletName.W_[window-state].I_[instanceID].M_[portlet-mode].U_[URL-TYPE]?query

	It parses the URL and contructs a state based on the portletname to return
	all the inforamtion like instanceID, etc, interested by the URL creator.
 */
public class JSR168URL
{
	static final String JSR = "jsr";
	static final String WINDOWID_MAP = "javax.portlet.window-ids";
	static final String COUNTER = "javax.portlet.window-id-counter";

	public String url;
	public String portletName;
	public String registeredURL;

	public String windowState;
	public String mode;
	public String urlType;
	public String instanceId;
	public String before;
	public String query;

	public JSR168URL(String url) throws MalformedURLException
	{
		// The check runs first and throws the unchecked InvalidJSR168URLException.
		// MalformedURLException can only come from parseURL.
		if (isJSR168URL(url)==false)
			throw new InvalidJSR168URLException("Invalid JSR168 Portlet URL "+url);
		this.url = url;
		parseURL();
	}

	/**
	   It will return if the URL is a jsr URL or not
	 */
	public static boolean isJSR168URL(String url)
	{
		// True only when the path segment just before the last "/" before any query is exactly
		// "jsr", case-sensitive. For example, ".../jsr/Hello%20World.W_normal" qualifies.
		if (url==null) return false;
		String iden = "/";
		int q = url.indexOf('?');
		int i = url.lastIndexOf(iden, q==-1 ? url.length() : q);
		if (i==-1)
			return false;
		String s = url.substring(0,i);
		i = s.lastIndexOf(iden);
		s = s.substring(i+1);
		if (s.equals(JSR))
			return true;
		return false;
	}

	private String adjustState(String instanceId)
	{
		String b = new StringBuffer(before)
			.append("/")
			.append(portletName)
			.toString();

		int i = url.indexOf(b);
		if (i==-1) return null;

		// Inserts ".I_<id>" right after the portlet name. With id "1",
		// ".../jsr/Hello%20World.W_normal?test=test" becomes
		// ".../jsr/Hello%20World.I_1.W_normal?test=test". Returns null if that prefix is not found
		// in url.
		return new StringBuffer(b)
			.append(".I_")
			.append(instanceId)
			.append(url.substring(i+b.length()))
			.toString();
	}

	/**
	   return adjusted URL for the portlet based on the current session.
	 */
	public String adjustState(HttpSession session)
	{
		// A URL that already names an instance is returned unchanged.
		if (instanceId!=null)
			return url;

		// One map per session holds both the URL-to-id entries and the counter. Ids are therefore
		// 0, 1, 2... in order of first use, and a URL keeps its id for the whole session.
		Hashtable map;
		synchronized (session) {
			map = (Hashtable)session.getAttribute(WINDOWID_MAP);
			if (map==null) {
				map = new Hashtable(1);
				session.setAttribute(WINDOWID_MAP,map);
			}
		}

		String rtn=null;
		synchronized (map) {
		String id=(String)map.get(url);
		if (id==null) {
			Integer _c = (Integer)map.get(COUNTER);
			if (_c==null)
				_c = new Integer(0);
			else
				_c = new Integer(_c.intValue()+1);

			map.put(COUNTER,_c);
			map.put(url,_c.toString());
			rtn = adjustState(_c.toString());
		} else {
			rtn = adjustState(id);
		}
		}
		return rtn;
	}

	public String getRegisteredURL()
	{
		return registeredURL;
	}

	private void parseURL() throws MalformedURLException
	{
		URL u = null;

		u = new URL(url);
		query = u.getQuery();
		if (query==null)
			query="";

		// URL.getQuery omits the "?", so it is added back here. An empty query stays "".
		if (query.length()!=0 && !query.startsWith("?"))
			query = new StringBuffer("?")
				.append(query)
				.toString();

		int q = url.indexOf('?');
		int i = url.lastIndexOf("/", q==-1 ? url.length() : q);
		before = url.substring(0,i);
		String p = url.substring(i+1);
		StringTokenizer _s = new StringTokenizer(p,"?");

		StringTokenizer st = new StringTokenizer(_s.nextToken(),".");
		// The portlet name is the last path segment up to its first ".". The W_, I_, M_ and U_
		// parts are left out of registeredURL.
		portletName = st.nextToken();
		registeredURL = new StringBuffer(before)
			.append("/")
			.append(portletName)
			.append(query)
			.toString();

		String s,maybe;

		while (st.hasMoreTokens())
		{
			s = st.nextToken();
			// Parts shorter than 3 characters or with other prefixes are ignored. Values are
			// lowercased, and a repeated prefix overwrites the earlier value.
			if (s.length()<3) continue;
			maybe = s.substring(2).toLowerCase();

			if (s.startsWith("W_"))
			{
				this.windowState = maybe;
				continue;
			}

			if (s.startsWith("I_"))
			{
				this.instanceId = maybe;
				continue;
			}

			if (s.startsWith("U_"))
			{
				this.urlType = maybe;
				continue;
			}

			if (s.startsWith("M_"))
			{
				this.mode = maybe;
				continue;
			}
		}
	}


	/**
	   Thrown when a URL is not a JSR168 portlet URL.
	 */
	public static class InvalidJSR168URLException
		extends RuntimeException
	{
		public InvalidJSR168URLException(String msg)
		{
			super(msg);
		}
	}

	public static void main(String argv[]) throws MalformedURLException
	{
		JSR168URL url = new JSR168URL("http://portal.example:8081/jsr/Hello%20World.W_normal.M_view.U_render?test=test");

		System.out.println("REG="+url.getRegisteredURL());
		System.out.println("ADJUST to 1:::"+url.adjustState("1"));
		System.out.println("ADJUST to 2:::"+url.adjustState("2"));
		System.out.println("portletName="+url.portletName);
		System.out.println("instanceId="+url.instanceId);
		System.out.println("query="+url.query);
	}
}
