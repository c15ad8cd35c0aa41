package psft.pt8;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One browser against WebApp for the tests: it keeps the cookies the web application sets (an
 * empty value deletes one) and sends them back with each request.
 */
public final class Browser
{
	public final Map<String, String> cookies = new LinkedHashMap<String, String>();
	public String userAgent = "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0";
	public int status;
	public String contentType;

	public String get(String path) throws Exception
	{
		return send(path, null, null);
	}

	/** a form post (name=value&...) */
	public String post(String path, String form) throws Exception
	{
		return send(path, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
	}

	public String send(String path, String type, byte[] body) throws Exception
	{
		StringBuilder c = new StringBuilder();
		for (Map.Entry<String, String> e : cookies.entrySet())
			c.append(c.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
		HttpURLConnection conn = WebApp.get().open(path, c.length() == 0 ? null : c.toString());
		conn.setRequestProperty("User-Agent", userAgent);
		if (body != null)
		{
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(body);
			}
		}
		String page = WebApp.body(conn);
		status = conn.getResponseCode();
		contentType = conn.getContentType();
		List<String> set = conn.getHeaderFields().get("Set-Cookie");
		if (set != null)
			for (String s : set)
			{
				String nv = s.split(";")[0];
				int eq = nv.indexOf('=');
				String name = nv.substring(0, eq).trim(), value = nv.substring(eq + 1).trim();
				if (value.isEmpty() || s.contains("Max-Age=0"))
					cookies.remove(name);
				else
					cookies.put(name, value);
			}
		return page;
	}

	/** a multipart/form-data post of the fields and one file part */
	public String upload(String path, String[] fields, String fileField, String fileName, byte[] data) throws Exception
	{
		String boundary = "----psft" + System.nanoTime();
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			b.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes("UTF-8"));
		b.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		b.write(data);
		b.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return send(path, "multipart/form-data; boundary=" + boundary, b.toByteArray());
	}
}
