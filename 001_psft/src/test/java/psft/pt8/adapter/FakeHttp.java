package psft.pt8.adapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet request and response fakes for tests: a request answers from the values put in it, a
 * response records headers and cookies and keeps its body.
 */
public class FakeHttp {

	public static class Request implements InvocationHandler {
		public final Map<String, Object> values = new HashMap<String, Object>();
		public final Map<String, String> headers = new HashMap<String, String>();
		public Cookie[] cookies = new Cookie[0];
		public byte[] body = new byte[0];

		public Request() {
			values.put("getMethod", "GET");
			values.put("getScheme", "http");
			values.put("getProtocol", "HTTP/1.1");
			values.put("getServerName", "web1");
			values.put("getServerPort", 8000);
			values.put("getRemoteAddr", "127.0.0.1");
			values.put("getRemoteHost", "localhost");
			values.put("getContextPath", "");
			values.put("getServletPath", "/psc");
			values.put("getContentLength", -1);
		}

		public HttpServletRequest proxy() {
			return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { HttpServletRequest.class }, this);
		}

		public Object invoke(Object p, Method m, Object[] args) throws Throwable {
			String n = m.getName();
			if (n.equals("getHeader"))
				return headers.get(args[0]);
			if (n.equals("getHeaderNames"))
				return new Vector<String>(headers.keySet()).elements();
			if (n.equals("getCookies"))
				return cookies;
			if (n.equals("getInputStream")) {
				final ByteArrayInputStream in = new ByteArrayInputStream(body);
				return new ServletInputStream() {
					public int read() {
						return in.read();
					}
				};
			}
			if (n.equals("getRequestURI"))
				return "" + values.get("getServletPath") + values.get("getPathInfo");
			if (values.containsKey(n))
				return values.get(n);
			if (m.getReturnType() == boolean.class)
				return Boolean.FALSE;
			if (m.getReturnType() == int.class)
				return -1;
			return null;
		}
	}

	public static class Response implements InvocationHandler {
		public final Map<String, String> headers = new HashMap<String, String>();
		public final Vector<Cookie> cookies = new Vector<Cookie>();
		public final ByteArrayOutputStream body = new ByteArrayOutputStream();
		public String encoding = "UTF-8";

		public HttpServletResponse proxy() {
			return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { HttpServletResponse.class }, this);
		}

		public Object invoke(Object p, Method m, Object[] args) throws IOException {
			String n = m.getName();
			if (n.equals("setHeader") || n.equals("addHeader"))
				headers.put((String) args[0], (String) args[1]);
			else if (n.equals("setContentType"))
				headers.put("Content-Type", (String) args[0]);
			else if (n.equals("addCookie"))
				cookies.add((Cookie) args[0]);
			else if (n.equals("getCharacterEncoding"))
				return encoding;
			else if (n.equals("getOutputStream"))
				return new ServletOutputStream() {
					public void write(int b) {
						body.write(b);
					}
				};
			if (m.getReturnType() == boolean.class)
				return Boolean.FALSE;
			if (m.getReturnType() == int.class)
				return 0;
			return null;
		}
	}
}
