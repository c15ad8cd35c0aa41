package psft.pt8.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.IPSReadCookieAdapter;
import psft.pt8.adapter.IPSRequestAdapter;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.PSCacheHashTable;
import psft.pt8.gen.PsftResubmitException;
import psft.pt8.jb.HtmlUtil;

/**
 * The only instance field is textProp, so the static helpers need no instance; instance methods
 * that render texts reuse the Properties they load on first need.
 */
public class PSHttpUtil implements Serializable {

	final static boolean DEBUG = false;

	/**
	 * Suffix of the cache key for a site's configuration Properties; for site namespace ps the key
	 * is ps_config_prop, built as namespace + "_" + this constant.
	 */
	final static String CONFIG_PROP_SUFFIX = "config_prop";

	final static String LOGIN = "login";

	final static String LOGOUT = "logout";

	final static String EXPIRE = "expire";

	/**
	 * Site returned by getCurrpsHome(request) when the path info yields no first segment.
	 */
	final static String PSHOMEDEFAULT = "/ps";

	public static final String ADMIN_ERROR = "Please make sure Webserver and Appserver are up.";

	public static final String USER_AGENT = "User-Agent";

	public static final String USE_THREADLOCALS = "psft.ThreadLocals";

	public static final String FIREFOX = "Firefox";

	public static final String MSIE = "MSIE";

	public static final String MOZILLA = "Mozilla";

	public static final String NETSCAPE = "Netscape";

	public static final String SAFARI = "Safari";

	public static final String UNKNOWN = "UNKNOWN";

	/**
	 * Matched against the whole mime type with equalsIgnoreCase in prependFakeBytes, so a value
	 * carrying parameters such as text/html; charset=UTF-8 does not match.
	 */
	public static final String[] JS_CSS_HTML_MIME_TYPES = { "text/javascript",
			"text/css", "application/x-javascript", "text/html" };

	// padding written ahead of compressed responses for MSIE
	private static byte[] FAKE_BYTES = new byte[2500];

	// This constant holds "Mozilla/" portion of User-Agent header
	public static final String USER_AGENT_VER_IDEN = MOZILLA + "/";

	// Firefox version portion in User-Agent header
	public static final String USER_AGENT_FIREFOX = "Firefox/";

	/**
	 * Evaluates to ?cmd=logout&LogoutReason=IllegalSwitchUser, since LOGOUT is concatenated in.
	 */
	public static final String ILLEGAL_SWITCHUSER_REDIRECT_QUERYPARMS = "?cmd="
			+ LOGOUT + "&LogoutReason=IllegalSwitchUser";

	/**
	 * Localized texts loaded lazily by readFile and sessionValueFilter; once set they are kept for
	 * the life of this instance, whatever site or language later calls pass in sessionProp.
	 */
	private Properties textProp = null;

	/**
	 * One shared table returned by parsePostData whenever the body cannot be read; every such
	 * failure returns this same instance, so anything put into it by one caller is seen by later
	 * ones.
	 */
	static Hashtable nullHashtable = new Hashtable();

	/**
	 * Result codes of getZipType; gzip is tested first, so a header naming both gzip and compress
	 * gives ZIP_GZIP.
	 */
	public static final int ZIP_NONE = -1;

	public static final int ZIP_GZIP = 0;

	public static final int ZIP_ZIP = 1;

	public PSHttpUtil() {
	}

	/**
	 * Copies a text file from the filesystem to the response line by line, only for requests that
	 * already have a session; sessionProp is not read.
	 */
	public void echoFile(Properties sessionProp, PSHttpServletRequest request,
			PSHttpServletResponse response, String file) throws IOException,
			ServletException {
		ServletOutputStream out = response.getOutputStream();

		String s = null;
		FileReader fis = null;
		BufferedReader bis = null;

		// Nothing is written when the request has no session.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return;
		}

		try {

			// The name is opened as a filesystem path, not looked up in the cache table as
			// readFile does.
			fis = new FileReader(file);
			bis = new BufferedReader(fis);

		} catch (FileNotFoundException e) {
			// On an open failure the exception text becomes the response body; the finally block
			// still runs but finds bis null and copies nothing.
			s = "FileNotFoundException: " + e.getMessage();
			out.write(s.getBytes());
			return;
		} catch (Exception e) {
			s = "Exception: " + e.getMessage();
			out.write(s.getBytes());
			return;
		} finally {
			// Reading sits in the finally block so it runs after a successful open; println ends
			// each line with the line ending ServletOutputStream writes, not the file's own.
			try {
				// Read from file
				if (bis != null) {
					while ((s = bis.readLine()) != null) {
						out.println(s);
					}
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
	}

	/**
	 * Serves the cached file variant that matches defaultContentType, with Content-Type and
	 * Content-Length set, after <%=name%> substitution; returns false only when writing to the
	 * client fails.
	 */
	public boolean readFile(Properties sessionProp, PSHttpServletRequest request,
			PSHttpServletResponse response, String files) throws IOException {

		// Caching headers are set first, even when no session exists and the body ends up empty.
		PSAuthenticator.setExpiration(sessionProp, response);
		PSAuthenticator.setExpirationNoCache(sessionProp, response);

		HttpSession session = request.getSession(false);

		String file = files;
		String contentType = "text/html";
		String charSet = "utf-8";
		String temp = null;
		int i = 0;

		// The site or session setting defaultContentType decides both the response type and which
		// file variant is served.
		if (getFieldValue(sessionProp, "defaultContentType") != null)
			contentType = getFieldValue(sessionProp, "defaultContentType");

		HtmlUtil htmlUtil = new HtmlUtil();
		String[] fileArr = htmlUtil.ToArray(files);
		// Picks the first name that shares html or wml with the content type; e.g. content type
		// text/vnd.wap.wml with entries signin.html and signin.wml selects signin.wml. Without a
		// match the whole files string is passed on.
		for (i = 0; i < fileArr.length; i++) {
			temp = fileArr[i];
			if (contentType.indexOf("html") != -1
					&& temp.indexOf("html") != -1) {
				file = temp;
				break;
			} else if (contentType.indexOf("wml") != -1
					&& temp.indexOf("wml") != -1) {
				file = temp;
				break;
			}
		}

		// textProp is loaded once per instance; its charset entry, when present, replaces the
		// utf-8 default.
		if (this.textProp == null)
			this.textProp = loadTextProp(sessionProp, session);

		if (textProp != null && textProp.getProperty("charset") != null)
			charSet = textProp.getProperty("charset");

		response.setContentType(contentType + "; CHARSET=" + charSet);

		// A null result (no session, no name, or nothing cached) becomes an empty body with
		// Content-Length 0.
		byte[] retBin = readFileRetBin(sessionProp, request, file);
		if (retBin == null)
			retBin = new byte[0];

		// Write failures are reported as false rather than thrown, so callers can tell a dropped
		// connection from success.
		try {
			response.setContentLength(retBin.length);
			response.getOutputStream().write(retBin);

			return true;

		} catch (SocketException e) {
			return false;
		} catch (ProtocolException ignore) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Streams the filtered cached file to a caller-supplied stream without setting headers;
	 * returns false without a session or on a write failure, and true otherwise, including when
	 * nothing is cached under the name.
	 */
	public boolean readFile(Properties sessionProp, PSHttpServletRequest request,
			OutputStream out, String files) throws IOException {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}

		String file = files;
		String contentType = "text/html";
		String charSet = "utf-8";

		if (getFieldValue(sessionProp, "defaultContentType") != null)
			contentType = getFieldValue(sessionProp, "defaultContentType");

		file = getSpecFile(file, contentType);

		// Cache key is the site namespace plus the file name; with psHome /ps_2 and file
		// signin.html the key is ps_signin.html, because getPSHomePrefixNS drops the slash and the
		// numeric suffix.
		String filename = getPSHomePrefixNS(sessionProp.getProperty("psHome"))
				+ "_" + file;

		byte[] fb = (byte[]) PSAuthenticator.getPSCacheHashTable().get(
				filename);

		// only cached files are written
		if (fb != null) {

			// new String(byte[]) decodes with the platform default charset, while the filtered
			// result is encoded as UTF-8.
			String output = new String(fb);
			output = sessionValueFilter(sessionProp, session, output);
			try {
				out.write(output.toString().getBytes("UTF-8"));
			} catch (SocketException e) {
				return false;
			} catch (ProtocolException ignore) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Uses the same rule as the loop in the first readFile: the first entry containing html when
	 * the content type contains html, else the first containing wml when the content type contains
	 * wml; otherwise files comes back unchanged.
	 */
	private String getSpecFile(String files, String contentType) {

		String file = files;
		String temp = null;
		int i = 0;

		HtmlUtil htmlUtil = new HtmlUtil();
		String[] fileArr = htmlUtil.ToArray(files);
		for (i = 0; i < fileArr.length; i++) {
			temp = fileArr[i];
			if (contentType.indexOf("html") != -1
					&& temp.indexOf("html") != -1) {
				file = temp;
				break;
			} else if (contentType.indexOf("wml") != -1
					&& temp.indexOf("wml") != -1) {
				file = temp;
				break;
			}
		}
		return file;
	}

	/**
	 * Returns the cached bytes of the chosen file variant after <%=name%> substitution, encoded as
	 * UTF-8, or null when there is no session, no file name, or no cache entry.
	 */
	public byte[] readFileRetBin(Properties sessionProp,
			PSHttpServletRequest request, String file) throws IOException {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}

		if (file == null) {
			PIAContext.getPIAContext().log(
					null,
					"PSHttpUtil-readFileRetBin- no file name passed in");
			return null;
		}

		String contentType = "text/html";
		if (getFieldValue(sessionProp, "defaultContentType") != null)
			contentType = getFieldValue(sessionProp, "defaultContentType");

		String filenamesel = getSpecFile(file, contentType);

		String filename = getPSHomePrefixNS(sessionProp.getProperty("psHome"))
				+ "_" + filenamesel;

		byte[] fb = (byte[]) PSAuthenticator.getPSCacheHashTable().get(
				filename);

		if (fb == null)
			return null;

		String output = new String(fb);
		return sessionValueFilter(sessionProp, session, output).getBytes("UTF-8");
	}

	/**
	 * Looks the message up in the session language's error Properties, then in the ENG ones, and
	 * finally returns errorNum itself; e.g. 125 missing from both gives the string 125. The
	 * session argument is not read.
	 */
	public static String getError(Properties sessionProp, HttpSession session,
			String errorNum) {
		Properties errors = new Properties();
		String error = null;

		// Without a cache table the lookup is skipped and errorNum comes back unchanged.
		if (PSAuthenticator.getPSCacheHashTable() != null) {

			String errorPropName = getPSHomePrefixNS(sessionProp.getProperty("psHome"))
					+ "_error_"
					+ sessionProp.getProperty("languageCd")
					+ "_prop";

			errors = (Properties) PSAuthenticator.getPSCacheHashTable().get(
					errorPropName);

			// The ENG fallback runs both when the language table is missing and when it lacks this
			// one number.
			if (errors == null || (error = errors.getProperty(errorNum)) == null) {

				errorPropName = getPSHomePrefixNS(sessionProp.getProperty("psHome"))
						+ "_error_" + "ENG" + "_prop";

				errors = (Properties) PSAuthenticator.getPSCacheHashTable().get(
						errorPropName);

				error = (errors == null) ? null : errors.getProperty(errorNum);

			}

		}

		return (error == null) ? errorNum : error;
	}

	/**
	 * Returns the site's text Properties for the session language, or the ENG ones when the
	 * language table is absent, or null without a cache table; a single missing key does not
	 * trigger the fallback here.
	 */
	public Properties loadTextProp(Properties sessionProp, HttpSession session) {
		if (PSAuthenticator.getPSCacheHashTable() != null) {
			String textPropName = getPSHomePrefixNS(sessionProp.getProperty("psHome"))
					+ "_text_"
					+ sessionProp.getProperty("languageCd")
					+ "_prop";
			Properties textProp = (Properties) PSAuthenticator
					.getPSCacheHashTable().get(textPropName);

			if (textProp == null) {

				textPropName = getPSHomePrefixNS(sessionProp.getProperty("psHome"))
						+ "_text_" + "ENG" + "_prop";

				textProp = (Properties) PSAuthenticator.getPSCacheHashTable()
						.get(textPropName);

			}

			return textProp;
		} else {
			return null;
		}
	}

	/**
	 * Worked example: in a<%=title%>b the opener is at 1, %> is searched from 4 and found at 9,
	 * fieldName is title, and scanning resumes at 11, giving a + value + b. Settings win over
	 * texts; with neither, the tag is replaced by nothing.
	 */
	public String sessionValueFilter(Properties sessionProp, HttpSession session,
			String line) {

		// Only lines containing "<%=" are scanned; each <%=name%> tag is
		// replaced by the field value or the localized text.
		int indexOf = 0, closePercent = 0, lastPercent = 0;
		String fieldName = null, fieldValue = null, fieldValueNew = null;

		// The line is returned untouched unless it holds the three-character opener <%=; inside
		// the loop any <% counts as a tag start and the name is taken from three characters past
		// it.
		if (line.indexOf("<%=", lastPercent) >= 0) {
			StringBuffer result = new StringBuffer(line.length());
			while ((indexOf = line.indexOf("<%", lastPercent)) != -1) {
				result.append(line.substring(lastPercent, indexOf));
				closePercent = line.indexOf("%>", indexOf + 3);

				if ((closePercent = line.indexOf("%>", indexOf + 3)) != -1) {
					// Filtering field found
					fieldName = line.substring(indexOf + 3, closePercent);
					// Get the value from the getFieldValue
					fieldValue = getFieldValue(sessionProp, fieldName);
					if (fieldValue != null)
						result.append(fieldValue);
					else {
						// Texts are loaded only when a tag has no setting value, and then stay
						// cached in textProp.
						if (this.textProp == null)
							this.textProp = loadTextProp(sessionProp, session);

						if (this.textProp != null) {
							fieldValueNew = this.textProp.getProperty(fieldName);

							if (fieldValueNew != null)
								result.append(fieldValueNew);

						}
					}
				} else {
					// With no closing %> the scan resumes two characters past the opener, so the
					// <% itself is not copied and the rest of the line is appended as text.
					closePercent = indexOf;
				}

				lastPercent = closePercent + 2;
			}

			// Appends whatever follows the last tag.
			result.append(line.substring(lastPercent, line.length()));
			return result.toString();
		} else {
			return line;
		}
	}

	// Returns the site from the path info, without a _newwin suffix;
	// defaults to /ps
	public static String getCurrpsHome(PSHttpServletRequest request) {

		String psHome = null;

		// Example: path info /ps_newwin/PORTAL/NODE gives /ps; a null or empty path info gives /ps
		// through PSHOMEDEFAULT.
		psHome = getCurrpsHome(request.getPathInfo());

		if (psHome == null)
			psHome = PSHOMEDEFAULT;

		return psHome;
	}

	// Returns the site from the path info, without a _newwin suffix
	public static String getCurrpsHome(String pathInfo) {

		String psHome = null;
		int count = 0;

		if (pathInfo == null)
			return null;

		// Segments are split on / with empty ones skipped, so //ps/x still yields /ps as the first
		// segment.
		StringTokenizer st = new StringTokenizer(pathInfo, "/");

		while (st.hasMoreTokens()) {
			count++;
			if (count == 1) {
				psHome = "/" + st.nextToken();
				// Only a suffix equal to newwin, in any case, after the last underscore is
				// removed; /hr_2 stays /hr_2 here, unlike in getPSHomePrefix.
				int pos = psHome.lastIndexOf("_");

				if (psHome != null && pos != -1) {
					String tmp = psHome.substring(pos + 1, psHome.length());
					if (tmp.equalsIgnoreCase("newwin")) {
						psHome = psHome.substring(0, pos);
					}
				}

				return psHome;
			} else {
				st.nextToken();
				continue;
			}

		}

		return null;
	}

	/**
	 * Appends the current site, with any numeric suffix stripped, to baseName; e.g. base
	 * sessionProp with path info /ps_2/... gives sessionProp/ps.
	 */
	public static String getSessionPropName(PSHttpServletRequest request, String baseName) {
		String sessionPropName = baseName;

		if (getCurrpsHome(request) != null) {
			sessionPropName = sessionPropName
					+ getPSHomePrefix(getCurrpsHome(request));
		} else {
			sessionPropName = sessionPropName + "/ps";
		}

		return sessionPropName;
	}

	/**
	 * Decodes a query string into a Hashtable of name to String[]; repeated names collect their
	 * values in order, e.g. a=1&a=2&b gives a -> [1, 2] and b -> [""]. Null input throws
	 * IllegalArgumentException.
	 */
	public static Hashtable parseQueryString(String s) {
		String[] valArray = null;

		if (s == null) {
			throw new IllegalArgumentException();
		}

		// Escapes above 127 are turned into raw UTF-8 bytes first, so parseName below sees only
		// the lower escapes; s.getBytes() uses the platform default charset.
		s = convUTF8psft(s.getBytes());

		Hashtable ht = new Hashtable();
		// One buffer serves all parseName calls; parseName clears it first and returns a new
		// String, so earlier keys and values are not altered.
		StringBuffer sb = new StringBuffer();
		// StringTokenizer skips empty pieces, so && or a leading & adds no entry.
		StringTokenizer st = new StringTokenizer(s, "&");
		while (st.hasMoreTokens()) {
			String pair = (String) st.nextToken();
			int pos = pair.indexOf('=');
			if (pos == -1) {
				// a name without a value gets an empty value
				String key = parseName(pair, sb);
				String val = "";
				// A repeated name copies the old array into one longer by one, keeping earlier
				// values first.
				if (ht.containsKey(key)) {
					String[] oldVals = (String[]) ht.get(key);
					valArray = new String[oldVals.length + 1];
					for (int i = 0; i < oldVals.length; i++)
						valArray[i] = oldVals[i];
					valArray[oldVals.length] = val;
				} else {
					valArray = new String[1];
					valArray[0] = val;
				}
				ht.put(key, valArray);
			} else {
				String key = parseName(pair.substring(0, pos), sb);
				String val = parseName(pair.substring(pos + 1, pair.length()),
						sb);

				if (ht.containsKey(key)) {
					String[] oldVals = (String[]) ht.get(key);
					valArray = new String[oldVals.length + 1];
					for (int i = 0; i < oldVals.length; i++)
						valArray[i] = oldVals[i];
					valArray[oldVals.length] = val;
				} else {
					valArray = new String[1];
					valArray[0] = val;
				}
				ht.put(key, valArray);
			}
		}
		return ht;
	}

	/**
	 * Reads exactly len body bytes and parses them as a query string; len <= 0 gives a new empty
	 * table, a null stream with positive len throws IllegalArgumentException, and a short or
	 * failed read returns the shared nullHashtable.
	 */
	public static Hashtable parsePostData(int len, ServletInputStream in) {
		byte[] postedBytes = null;

		if (len <= 0) {
			return new Hashtable();
		}
		if (in == null) {
			throw new IllegalArgumentException();
		}

		try {
			postedBytes = readPostedBytes(len, in);
		} catch (IOException e) {
			return nullHashtable;
		}

		// new String(bytes, 0, len) decodes with the platform default charset before
		// parseQueryString turns the text back into bytes for its escape pass.
		String postedBody = new String(postedBytes, 0, len);
		return parseQueryString(postedBody);
	}

	/**
	 * Same parsing for a body already in memory; only the first len bytes are used, and a null
	 * array or len <= 0 gives a new empty table.
	 */
	public static Hashtable parsePostData(int len, byte[] postedBytes) {

		if (postedBytes == null || len <= 0) {
			return new Hashtable();
		}

		String postedBody = new String(postedBytes, 0, len);
		return parseQueryString(postedBody);
	}

	/**
	 * Returns the raw body bytes, or null when len <= 0 or the read ends early; unlike
	 * parsePostData, failures give null rather than a table.
	 */
	public static byte[] getPostDataBin(int len, ServletInputStream in) {
		byte[] postedBytes = null;

		if (len <= 0) {
			return null;
		}
		if (in == null) {
			throw new IllegalArgumentException();
		}

		try {
			postedBytes = readPostedBytes(len, in);
		} catch (IOException e) {
			return null;
		}

		return postedBytes;
	}

	// Reads exactly len bytes, growing the buffer only as data arrives
	private static byte[] readPostedBytes(int len, InputStream in)
			throws IOException {
		// The buffer starts at min(len, 8192) and grows as bytes arrive, so a large declared
		// length is not allocated up front; e.g. len 20000 is read in pieces of at most 8192
		// bytes.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int inputLen = in.read(chunk, 0, Math.min(remaining, chunk.length));
			// A read of 0 or -1 before len bytes arrive raises IOException, so callers never
			// receive a partial body.
			if (inputLen <= 0) {
				String msg = "Short Read";
				throw new IOException(msg);
			}
			buf.write(chunk, 0, inputLen);
			remaining -= inputLen;
		}
		return buf.toByteArray();
	}

	/**
	 * Decodes form encoding: + becomes a space and %XX becomes the character with that code, so
	 * a%41+b gives aA b. A non-hex escape throws IllegalArgumentException.
	 */
	public static String parseName(String s, StringBuffer sb) {
		// sb belongs to the caller and is cleared here, so one buffer can be reused across calls.
		sb.setLength(0);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '+':
				sb.append(' ');
				break;
			case '%':
				try {
					sb.append((char) Integer.parseInt(
							s.substring(i + 1, i + 3), 16));
					i += 2;
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException();
				} catch (StringIndexOutOfBoundsException e) {
					String rest = s.substring(i);
					sb.append(rest);
					if (rest.length() == 2)
						i++;
				}
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return (sb.toString());
	}

	/**
	 * Turns %XX escapes above 127 into raw bytes and then decodes everything as UTF-8, so %C3%A9
	 * becomes é; escapes of 127 or less, such as %41, stay as three characters for parseName to
	 * decode.
	 */
	public static String convUTF8psft(byte[] binput) {
		int len = binput.length;
		byte hex[] = new byte[len];

		int i = 0, j = 0, val = 0;
		String sinput = "";
		String hexstr = null;

		while (i < len) {
			// i + 2 < len makes sure both hex digits exist; a % in the last two positions is
			// copied as is.
			if ((binput[i] == '%') && (i + 2 < len)) {
				hexstr = new String(binput, i + 1, 2);
				try {
					val = Integer.parseInt(hexstr, 16);
				} catch (NumberFormatException e) {
					System.out.println("NumberFormatException received");
					val = 0;
				}
				if (val > 127) {
					hex[j++] = (byte) val;
					i += 3;
					continue;
				}
				// keep %, X, X as they are

				hex[j++] = binput[i++];
				hex[j++] = binput[i++];
				hex[j++] = binput[i++];
				continue;
			}
			hex[j++] = binput[i++];
		}

		try {
			// On an unsupported encoding the result stays the empty string it started as.
			sinput = new String(hex, 0, j, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("UnsupportedEncodingExcption is recieved");
		}

		return sinput;

	}

	/**
	 * Maps only the first entry of the accept-language list through PSProperties; e.g. if that
	 * entry maps to FRA, FRA is returned, while no mapping or ENG gives the empty string, as does
	 * a null header.
	 */
	public String getDefaultPSLanCd(String httpAcceptLang) {

		if (httpAcceptLang == null)
			return "";

		Properties props = PSProperties.getProperties();

		HtmlUtil htmlUtil = new HtmlUtil();
		String defaultPSLanCd = "";
		String temp = null;
		int i = 0;
		int pos = 0;

		String[] acceptLangArr = htmlUtil.ToArray(httpAcceptLang);

		i = 0;
		defaultPSLanCd = "";

		if (i < acceptLangArr.length) {
			temp = acceptLangArr[i];

			defaultPSLanCd = props.getProperty(temp);

		}

		if (defaultPSLanCd == null) {
			defaultPSLanCd = "";
		} else if (defaultPSLanCd.equalsIgnoreCase("ENG")) {
			defaultPSLanCd = "";
		}

		return defaultPSLanCd;
	}

	/**
	 * Returns the first character of the site's langsdir entry for langCD; a null code, a missing
	 * sessionProp, cache table or langsdir table, or an absent entry all give L.
	 */
	public static char getLanguageDirection(Properties sessionProp, String langCD) {
		// Default direction to LTR
		char direction = 'L';
		if (langCD == null)
			return direction;
		
		Properties config = null;
		PSCacheHashTable psCacheHashTable = PSAuthenticator.getPSCacheHashTable();
		if(sessionProp != null && psCacheHashTable != null) {
			String psHomeNS = getPSHomePrefixNS(sessionProp.getProperty("psHome"));
			config = (Properties) psCacheHashTable.get(psHomeNS + "_langsdir_prop");
		}else {
			return direction;
		}
		if (config == null)
			return direction;

		return config.getProperty(langCD, "L").charAt(0);

	}

	/**
	 * Writes into the site configuration Properties held in the cache table, so the change is seen
	 * by every session of that site, not only this sessionProp; without a cache table it does
	 * nothing, and an unknown site throws RuntimeException.
	 */
	public static void setFieldValue(Properties sessionProp, String fieldName,
			String value) throws RuntimeException {
		
		PSCacheHashTable psCacheHashTable = PSAuthenticator.getPSCacheHashTable();
		if(sessionProp == null && psCacheHashTable == null) {
			return;
		}else if(psCacheHashTable == null) {
			return;
		}
		
		String psHomeNS = getPSHomePrefixNS(sessionProp.getProperty("psHome"));
		Properties config = (Properties) psCacheHashTable.get(psHomeNS + "_" + CONFIG_PROP_SUFFIX);

		if (config == null)
			throw new RuntimeException(
					"This is not a valid site. The site name is case sensitive.");

		config.setProperty(fieldName, value);

	}

	/**
	 * Derives the namespace from the session's psHome, e.g. /ps_2 gives ps, and delegates.
	 */
	public static Object get(Properties sessionProp, Object key) {
		String psHomeNS = getPSHomePrefixNS(sessionProp.getProperty("psHome"));
		return get(psHomeNS, key);
	}

	/**
	 * Reads a raw entry through Properties.get, so non-String values stored by put come back as
	 * stored; null when the cache table, namespace or site configuration is absent.
	 */
	public static Object get(String psHomeNS, Object key) {

		PSCacheHashTable table = PSAuthenticator.getPSCacheHashTable();
		if (table == null || psHomeNS == null)
			return null;
		else {
			Properties config = (Properties) table.get(psHomeNS + "_" + CONFIG_PROP_SUFFIX);

			if (config == null)
				return null;

			return config.get(key);
		}
	}

	public static void put(Properties sessionProp, Object key, Object value) {
		String psHomeNS = getPSHomePrefixNS(sessionProp.getProperty("psHome"));
		put(psHomeNS, key, value);
	}

	/**
	 * Stores into the shared site configuration; does nothing without a cache table, namespace or
	 * configuration, whereas setFieldValue throws for an unknown site.
	 */
	public static void put(String psHomeNS, Object key, Object value) {

		PSCacheHashTable table = PSAuthenticator.getPSCacheHashTable();
		if (table == null || psHomeNS == null)
			return;
		else {
			Properties config = (Properties) table.get(psHomeNS + "_" + CONFIG_PROP_SUFFIX);

			if (config != null)
				config.put(key, value);
		}

	}

	/**
	 * Reads one String setting for a site given by its psHome; null when that site has no
	 * configuration.
	 */
	public static String getConfigValue(String psHome, String param) {
		String psHomeNS = getPSHomePrefixNS(psHome);
		PSCacheHashTable psCacheHashTable = PSAuthenticator.getPSCacheHashTable();
		Properties config = (Properties) psCacheHashTable.get(psHomeNS + "_" + CONFIG_PROP_SUFFIX);
		if (config == null)
			return null;
		return config.getProperty(param);
	}

	public static void remove(Properties sessionProp, Object key) {
		String psHomeNS = getPSHomePrefixNS(sessionProp.getProperty("psHome"));
		remove(psHomeNS, key);
	}

	/**
	 * Removes the key from the shared site configuration; absent tables are ignored.
	 */
	public static void remove(String psHomeNS, Object key) {

		PSCacheHashTable table = PSAuthenticator.getPSCacheHashTable();
		if (table == null || psHomeNS == null)
			return;
		else {
			Properties config = (Properties) table.get(psHomeNS + "_" + CONFIG_PROP_SUFFIX);

			if (config != null)
				config.remove(key);
		}
	}

	/**
	 * Site configuration takes precedence over sessionProp: if both define defaultContentType, the
	 * configuration value is returned. With no sessionProp the name is looked up directly as a key
	 * of the cache table, and with no cache table only sessionProp is used.
	 */
	public static String getFieldValue(Properties sessionProp, String fieldName) throws RuntimeException {

		String value = null;
		
		PSCacheHashTable psCacheHashTable = PSAuthenticator.getPSCacheHashTable();
		
		if (sessionProp == null && psCacheHashTable == null) {
			return null;
		}else if(sessionProp == null) {
			return (String)psCacheHashTable.get(fieldName);
		}else if(psCacheHashTable == null){
			return sessionProp.getProperty(fieldName);
		}

		String psHomeNS = getPSHomePrefixNS(sessionProp.getProperty("psHome"));
		Properties config = (Properties) psCacheHashTable.get(psHomeNS + "_" + CONFIG_PROP_SUFFIX);

		// A site with no configuration entry stops the call with RuntimeException; the key is a
		// plain string, so site names must match case exactly.
		if (config == null) {
			throw new RuntimeException("This is not a valid site. The site name is case sensitive.");
		}

		// try to get from the site configuration
		value = config.getProperty(fieldName);

		if (value == null) // not found in cache
			value = sessionProp.getProperty(fieldName); // get from session
														// property

		return value;
	}

	// this method check if field exists on SessionProperties first, then it
	// continues to getFieldValue()
	public static String getFieldValue2(Properties sessionProp, String fieldName) {
		if (sessionProp != null && sessionProp.getProperty(fieldName) != null)
			return sessionProp.getProperty(fieldName);
		// Falls back to the configuration-first lookup, which can still throw for an unknown site.
		return getFieldValue(sessionProp, fieldName);
	}

	/**
	 * Picks one entry of a multi-valued setting by content type: with a wml content type, the
	 * first entry containing wml in any case; with an html content type, the first entry. If
	 * neither applies, the full value is returned.
	 */
	public static String getFieldValueByType(Properties sessionProp, String fieldName) {

		String contentType = "text/html";
		String temp = null;
		int i = 0;

		String fieldValue = getFieldValue(sessionProp, fieldName);
		if (fieldValue != null) {
			if (getFieldValue(sessionProp, "defaultContentType") != null)
				contentType = getFieldValue(sessionProp, "defaultContentType");

			HtmlUtil htmlUtil = new HtmlUtil();
			String[] fieldValueArr = htmlUtil.ToArray(fieldValue);
			for (i = 0; i < fieldValueArr.length; i++) {
				temp = fieldValueArr[i].toLowerCase();
				if (contentType.indexOf("wml") != -1
						&& temp.indexOf("wml") != -1) {
					fieldValue = fieldValueArr[i];
					break;
				} else if (contentType.indexOf("html") != -1) {
					fieldValue = fieldValueArr[i];
					break;
				}
			}
		}

		return fieldValue;
	}

	/**
	 * Drops everything through the first slash, e.g. /ps_2 gives ps_2; unlike getPSHomePrefixNS
	 * the numeric suffix is kept.
	 */
	public static String getPSHomeNS(String psHome) {

		String psHomeNS = psHome;

		if (psHome.indexOf("/") != -1) {
			psHomeNS = psHome.substring(psHome.indexOf("/") + 1, psHome
					.length());
		}

		return psHomeNS;

	}

	/**
	 * A session counts as expired when disconnect is true, or when the time since lastAccess
	 * exceeds the timeout less 900 ms; public users use PUBLICSESSTIMEOUT when it is set. Example:
	 * sessionTimeout 1200 gives 1,200,000 ms, so 1,199,101 ms idle is expired.
	 */
	public static boolean isExpired(Properties sessionProp) {

		  String sessionTimeout = getFieldValue2(sessionProp, "sessionTimeout");
		  boolean bExpired = false;

		  if ((sessionProp.getProperty("publicUser") != null) &&
				  (sessionProp.getProperty("publicUser").equalsIgnoreCase("true"))
				  && (getFieldValue(sessionProp, "PUBLICSESSTIMEOUT") != null)) {
			  sessionTimeout = getFieldValue(sessionProp, "PUBLICSESSTIMEOUT");
		  }

		  if ((sessionProp.getProperty("disconnect") != null)
				  && (sessionProp.getProperty("disconnect").equalsIgnoreCase("true"))) {
			  bExpired = true;
		  } else {
			  Date lastAccess = (Date) sessionProp.get("lastAccess");
			  // Without a lastAccess Date the session is not expired.
			  if (lastAccess != null) {
				  Date curr = new Date();
				  long e = curr.getTime() - lastAccess.getTime();
				  // sessionTimeout is in seconds and has to parse as an integer.
				  int iSessionTimeout = 1000 * Integer.valueOf(sessionTimeout).intValue();
				  if (e > (iSessionTimeout - 900)) {
					  bExpired = true;
				  }
			  }
		  }
		  return bExpired;
	}

	/**
	 * The request argument is not read; the value comes from configuration or session.
	 */
	public static String getServletFullLoc(PSHttpServletRequest request,
			Properties sessionProp) {
		return getFieldValue(sessionProp, "servletFullLoc");
	}

	// Returns the fourth segment of the path info
	public static String getContentType(String pathInfo) {

		if (pathInfo == null)
			return null;

		int count = 0;

		// Example: /site/PORTAL/NODE/c/ITEM yields c; empty segments are skipped, and fewer than
		// four segments give null.
		StringTokenizer st = new StringTokenizer(pathInfo, "/");

		while (st.hasMoreTokens()) {
			count++;

			String tmp = st.nextToken();

			if (count == 4)
				return tmp;

		}

		return null;

	}

	// Returns the third segment of the path info
	public static String getNodeName(String pathInfo) {

		if (pathInfo == null)
			return null;

		int count = 0;

		// For /site/PORTAL/NODE/c/ITEM this gives NODE.
		StringTokenizer st = new StringTokenizer(pathInfo, "/");

		while (st.hasMoreTokens()) {
			count++;

			String tmp = st.nextToken();

			if (count == 3)
				return tmp;

		}

		return null;

	}

	// Returns the second segment of the path info
	public static String getPortalName(String pathInfo) {

		if (pathInfo == null)
			return null;

		int count = 0;

		// For /site/PORTAL/NODE/c/ITEM this gives PORTAL.
		StringTokenizer st = new StringTokenizer(pathInfo, "/");

		while (st.hasMoreTokens()) {
			count++;

			String tmp = st.nextToken();

			if (count == 2)
				return tmp;

		}

		return null;

	}

	// Returns the fifth segment of the path info
	public static String getContentID(String pathInfo) {

		if (pathInfo == null)
			return null;

		int count = 0;

		// For /site/PORTAL/NODE/c/ITEM this gives ITEM; any later segments are ignored.
		StringTokenizer st = new StringTokenizer(pathInfo, "/");

		while (st.hasMoreTokens()) {
			count++;

			String tmp = st.nextToken();

			if (count == 5)
				return tmp;

		}

		return null;

	}

	/**
	 * Returns the empty string instead of null when the cookie is missing or has no value, so
	 * callers can compare without a null check.
	 */
	public static String getCookieValue(PSHttpServletRequest request, 
			String cookieName) {

		Cookie cookie = getCookie(request, cookieName);

		 if (cookie == null)
		      return "";
		 
		 return cookie.getValue() != null ? cookie.getValue() : "";
	}

	/* Delete a Cookie using the methods available */
	public static final void deleteCookie(Cookie cookie, String strDomain, PSHttpServletResponse response) {
		// Generate a cookie with the same name and a valueless value
		Cookie deleteCookie = new Cookie(cookie.getName(), "");

		// The path is fixed at / and the domain is set only when given, so only a cookie stored
		// under those same attributes is removed.
		deleteCookie.setPath("/");

		// Setting age zero indicates that the cookie
		// should be deleted.
		deleteCookie.setMaxAge(0);

		 // Set domain for cookie if required.
		 if (strDomain != null) {
			 deleteCookie.setDomain(strDomain);
		 }
		
		response.addCookie(deleteCookie);
	}
	
	/**
	 * Returns the first cookie whose trimmed name equals cookieName exactly, case-sensitive; null
	 * when the request has none.
	 */
	public static Cookie getCookie(PSHttpServletRequest request, String cookieName) {
		Cookie[] cookies = request.getCookies();

		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().trim().equals(cookieName)) {
					return cookies[i];
				}
			}
		} else
			return null;

		return null;

	}

	/**
	 * Prefers the container's real path for the site and falls back to the physicalpath setting of
	 * its configuration; an unknown site throws RuntimeException, and a missing setting is
	 * reported on stderr and returned as null.
	 */
	public static String getBasePhysicalPath(PSHttpServletRequest request, String psHome)
			throws RuntimeException {

		String basePhysicalPath = request.getRealPath(psHome);
		String psHomeNS = null;
		Properties config = null;

		if (basePhysicalPath == null) {
			PSCacheHashTable psCacheHashTable = PSAuthenticator.getPSCacheHashTable();
			psHomeNS = getPSHomePrefixNS(psHome);
			config = (Properties) psCacheHashTable.get(psHomeNS + "_"
					+ CONFIG_PROP_SUFFIX);

			if (config == null) {
				throw new RuntimeException("This is not a valid site. The site name is case sensitive.");
			}
			basePhysicalPath = config.getProperty("physicalpath");
		}

		if (basePhysicalPath == null)
			System.err.println("basePhysicalPath has not been set in " + psHome
					+ "/configuration.properties");

		return basePhysicalPath;

	}

	// psft_8_41_01_HR_0 - strip off suffix _0
	// psft_8_41_01_HR - this is returned
	public static String getPSHomePrefix(String psHome) {

		String psHomePrefix = psHome;
		// Only a numeric tail is stripped: ps_2 gives ps, while ps_newwin and ps_x come back
		// unchanged because Integer.valueOf fails first and the catch keeps the full name.
		int pos = psHome.lastIndexOf("_");

		if (psHome != null && pos != -1) {
			String tmp = psHome.substring(pos + 1, psHome.length());
			try {
				// just try to parse the value after "_"
				Integer.valueOf(tmp).intValue();

				if (tmp.equalsIgnoreCase("newwin")) {
					// keep the full name
				} else {
					psHomePrefix = psHome.substring(0, pos);
				}

			} catch (NumberFormatException e) {
			}

		}

		return psHomePrefix;
	}

	// /psft_8_41_01_HR_0 - strip off the leading "/" and suffix _0
	// psft_8_41_01_HR - this is returned
	public static String getPSHomePrefixNS(String psHome) {

		// Everything through the first slash is dropped first, so /ps_2 becomes ps_2 and then ps.
		if (psHome != null && psHome.indexOf("/") != -1) {
			psHome = psHome.substring(psHome.indexOf("/") + 1, psHome.length());
		}

		return getPSHomePrefix(psHome);

	}

	// Returns the numeric suffix after the last "_", or null
	public static String getPSHomeSuffix(String psHome) {

		// Returns the text after the last underscore when it is numeric or newwin (newwin survives
		// because it is assigned before the parse fails); e.g. hr_3 gives 3, hr_newwin gives
		// newwin, and hr_x gives null.
		String psHomeSuffix = null;
		int pos = psHome.lastIndexOf("_");

		if (psHome != null && pos != -1) {
			String tmp = psHome.substring(pos + 1, psHome.length());
			try {
				if (tmp.equalsIgnoreCase("newwin")) {
					psHomeSuffix = tmp;
				}
				// try to parse to the value after "_"
				Integer.valueOf(tmp).intValue();
				psHomeSuffix = tmp;
			} catch (NumberFormatException e) {
			}

		}

		return psHomeSuffix;
	}

	public static String getBaseContentURI(PSHttpServletRequest request) {

		String psHome = getCurrpsHome(request);
		String psHomePrefix = getPSHomePrefix(psHome);

		String contentURI = request.getContentURI();

		String baseContentURI = contentURI;

		if (contentURI != null && contentURI.indexOf(psHome) != -1) {
			int pos = contentURI.indexOf(psHome);
			baseContentURI = contentURI.substring(0, pos) + psHomePrefix
					+ contentURI.substring(pos + psHome.length(),
							contentURI.length());
		}

		return baseContentURI;

	}

	/**
	 * Gives the site after /psc/ in the content URI the numeric or newwin suffix of the site in
	 * pathInfo; null or blank contentURI gives null.
	 */
	public static String getContentURI(String contentURI, String pathInfo) {

		if (contentURI == null || contentURI.trim().equals(""))
			return null;

		// Example: pathInfo /ps_3/PORTAL/... becomes ps_3/, so the suffix is 3; pathInfo needs a
		// slash after the site.
		pathInfo = pathInfo.substring(1, pathInfo.length());
		int pos = pathInfo.indexOf("/");
		pathInfo = pathInfo.substring(0, pos + 1);

		String suffix = getPSHomeSuffix(pathInfo.substring(0, pos));
		// The rewrite needs /psc/ after position 0; a URI starting with /psc/ is returned
		// unchanged.
		pos = contentURI.indexOf("/psc/");

		// give the site after /psc/ the suffix of the current site
		if (suffix != null && pos > 0) {

			if (contentURI.startsWith("http")) {

				String tmp0 = contentURI.substring(pos + 5, contentURI
						.length());

				String tmp;
				if (tmp0.indexOf("/") != -1)
					tmp = tmp0.substring(0, tmp0.indexOf("/"));
				else
					tmp = tmp0;

				String Prefix = getPSHomePrefix(tmp);

				contentURI = contentURI.substring(0, pos + 5) + Prefix + "_"
						+ suffix + "/";

				contentURI = contentURI
						+ (tmp0.indexOf("/") != -1 ? tmp0.substring(tmp0.indexOf("/") + 1, tmp0.length()) : "");

			} else {

				// A relative URI is taken to end with the site and a slash; /x/psc/hr/ becomes
				// /x/psc/hr_3/, and anything after the site is dropped.
				String Prefix = getPSHomePrefix(contentURI.substring(pos + 5,
						contentURI.length() - 1));

				contentURI = contentURI.substring(0, pos + 5) + Prefix + "_"
						+ suffix + "/";

			}

		}

		return contentURI;

	}
	
	public static String getNewWinUrlLoc(int nextElementNum, Properties sessionProp,
			PSHttpServletRequest request) {
		new PSHttpUtil();
		String pathInfo = request.getPathInfo();
		String psHome = getCurrpsHome(pathInfo);
		String newPSHome = psHome;

		if (nextElementNum > 0) {
			newPSHome = newPSHome + "_" + nextElementNum;
		}
		
		String newUrl = request.getScheme() + "://" + request.getServerName();
		// The port is left out for 80 and 443 whatever the scheme.
		if((request.getServerPort() != 80) && 
				(request.getServerPort() != 443)) {
			newUrl = newUrl + ":" + request.getServerPort();
		}

		// get the relative url
		newUrl = newUrl + request.getContextPath() + request.getServletPath() + newPSHome;

		// Without _newwin in pathInfo only the site is appended, and the rest of the path is
		// dropped.
		int pos = pathInfo.indexOf("_newwin");
		// if the pos is -1, then the _newwin string is not found in pathInfo
		if(pos != -1) {
			// 7 is the length of "_newwin" string
			newUrl = newUrl + pathInfo.substring(pos + 7, pathInfo.length());
		}
		
		if (request.getQueryString() != null) {
			newUrl = newUrl + "?" + request.getQueryString();
		}

		return newUrl;
	}

	/**
	 * Same base as getNewWinUrlLoc but stops after the site and always ends with a slash; path and
	 * query are not carried over.
	 */
	public static String getNewWinURI(int nextElementNum, Properties sessionProp,
			PSHttpServletRequest request) {
		new PSHttpUtil();
		String pathInfo = request.getPathInfo();
		String psHome = getCurrpsHome(pathInfo);
		String newPSHome = psHome;

		if (nextElementNum > 0) {
			newPSHome = newPSHome + "_" + nextElementNum;
		}

		String sNewURL = request.getScheme() + "://" + request.getServerName();
		if((request.getServerPort() != 80) && 
				(request.getServerPort() != 443)) {
			sNewURL = sNewURL + ":" + request.getServerPort();
		}

		sNewURL = sNewURL + request.getContextPath() + request.getServletPath()
				+ newPSHome;
		if (!sNewURL.endsWith("/"))
			sNewURL = sNewURL + "/";

		return sNewURL;

	}

	
	/**
	 * Returns a status text: OFF when compressResponse is not true, ON (gzip) or ON (compress) by
	 * Accept-Encoding with gzip tested first, else OFF with error text 125 in parentheses.
	 */
	public String getBrowserCompression(PSHttpServletRequest request, Properties sessionProp) {
		String encodings = null;

		String sBrowserCompression = "OFF";

		String strCompress = (getFieldValue(sessionProp, "compressResponse"));

		if (!strCompress.equalsIgnoreCase("true"))
			return sBrowserCompression;

		encodings = request.getHeader("Accept-Encoding");

		if (encodings != null && encodings.indexOf("gzip") != -1) {
			sBrowserCompression = "ON (gzip)";
		} else if (encodings != null && encodings.indexOf("compress") != -1) {
			sBrowserCompression = "ON (compress)";
		} else {
			sBrowserCompression = "OFF ("
					+ getError(sessionProp, null, "125") + ")";

		}
		return sBrowserCompression;
	}


	/**
	 * Writes a byte body through getOutputStream and returns it as Content: with gzip or zip the
	 * bytes are compressed into the thread-local byte stream and copied out by
	 * writeCompressResponse; otherwise they go straight to the response with Content-Length set.
	 * I/O failures return null.
	 */
	public static Content writeResponseBin(PSHttpServletRequest request,
			PSHttpServletResponse response, Properties sessionProp, byte[] HTMLResponseBin, String strMimeType)
			throws IOException {

		ByteArrayOutputStream byteStream = null;
		OutputStream out = null;
		Content contentRet = null;

		try {
			byteStream = response.getTLByteStream();
			out = getOutputStream(request, response, sessionProp, byteStream, strMimeType);

			if (out instanceof ZipOutputStream
					|| out instanceof GZIPOutputStream) {
				// compressed responses to MSIE get padding bytes first
				// for the listed mime types
				prependFakeBytes(out, strMimeType, detectUserAgent(request
						.getHeader(USER_AGENT)));

				// Padding, if any, is written before the body so both are compressed together.
				out.write(HTMLResponseBin, 0, HTMLResponseBin.length);

				out.flush();
				// writeCompressResponse copies the compressed bytes into the returned Content
				// before the finally block resets byteStream.
				contentRet = writeCompressResponse(out, response, sessionProp, byteStream);

				return contentRet;
			} else {
				response.setContentLength(HTMLResponseBin.length);
				out.write(HTMLResponseBin, 0, HTMLResponseBin.length);
				out.flush();

				return new Content(HTMLResponseBin, null, null);
			}

		} catch (SocketException e) {
			return null;
		} catch (ProtocolException ignore) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}

				// The thread-local buffer is emptied so the next response on this thread starts
				// from zero bytes.
				if (byteStream != null) {
					byteStream.reset();
					byteStream.close();
				}
			} catch (IOException ignore) {

			}
		}
	}

	// Writes the padding bytes for MSIE when the stream is compressed and
	// the mime type is one of JS_CSS_HTML_MIME_TYPES
	public static boolean prependFakeBytes(OutputStream out,
			String strMimeType, String userAgent) throws IOException {
		// Padding needs all three: an exact mime type from JS_CSS_HTML_MIME_TYPES, a gzip or zip
		// stream, and the user agent MSIE as returned by detectUserAgent; the result tells whether
		// padding was written.
		if (strMimeType == null)
			return false; /* do not prepend fake bytes to the output stream */

		/* insert fake bytes only if mimetype is a in JS_CSS_HTML_MIME_TYPES */
		if (indexOfIgnoreCase(JS_CSS_HTML_MIME_TYPES, strMimeType) != -1
				&& (out instanceof ZipOutputStream || out instanceof GZIPOutputStream)
				/* check if user is using MSIE */
				&& MSIE.equals(userAgent)) {
			// Writes the 2500 zero bytes of FAKE_BYTES ahead of the body.
			out.write(FAKE_BYTES, 0, FAKE_BYTES.length);
			return true;
		}
		return false;
	}

	/**
	 * This method returns the index of the given string in the array of string -
	 * ignoring the case. <p /> Example: String[] arrString = {"waka", "AAA",
	 * "abc"}; <br /> indexOfIgnoreCase(arrString, "AAA"); // returns 1
	 * indexOfIgnoreCase(arrString, "aa"); // returns -1 indexOfIgnoreCase(null,
	 * "aaa"); // returns -1 indexOfIgnoreCase(arrString, null); // returns -1
	 * indexOfIgnoreCase(null, null); // returns -1
	 * 
	 * @param arrStr
	 *            String array
	 * @param str
	 *            String
	 * @return -1 if <code>arrStr</code> is null or empty OR if
	 *         <code>arrStr</code> does NOT contain <code>str</code>. <br /> 0
	 *         or more (index) if <code>arrStr</code> contains <code>str</code>.
	 */
	public static final int indexOfIgnoreCase(String[] arrStr, String str) {
		if (arrStr == null || arrStr.length == 0 || str == null) {
			return -1;
		}

		for (int i = 0; i < arrStr.length; i++) {
			if (str.equalsIgnoreCase(arrStr[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tests in the order MSIE, Netscape, Firefox, Safari and returns the first name found in the
	 * header, so a header holding both Firefox and Safari yields Firefox.
	 */
	public static String detectUserAgent(String userAgentHdr) {
		if (userAgentHdr == null) {
			return UNKNOWN;
		} else if (userAgentHdr.indexOf(MSIE) >= 0) {
			return MSIE;
		} else if (userAgentHdr.indexOf(NETSCAPE) >= 0) {
			return NETSCAPE;
		} else if (userAgentHdr.indexOf(FIREFOX) >= 0) {
			return FIREFOX;
		} else if (userAgentHdr.indexOf(SAFARI) >= 0) {
			return SAFARI;
		} else {
			return UNKNOWN;
		}
	}

	/**
	 * Returns the text after Mozilla/ in the first space-separated token that starts with it, e.g.
	 * Mozilla/5.0 (...) gives 5.0; null when no token does.
	 */
	public static String detectUserAgentVersion(String userAgentHdr) {
		StringTokenizer st = new StringTokenizer(userAgentHdr, " ");
		while (st.hasMoreTokens()) {
			String str = st.nextToken();
			str = str.trim();
			if (null != str && str.startsWith(USER_AGENT_VER_IDEN)) {
				// the version follows "Mozilla/"
				return str.substring(USER_AGENT_VER_IDEN.length());
			}
		}
		return null;
	}

	/**
	 * Called after the body is written to a stream from getOutputStream: finish() writes the gzip
	 * trailer or closes the zip entry into byteStream, which is then copied to the response.
	 * Returns Content labelled compress for zip and gzip otherwise, or null for plain streams and
	 * write failures.
	 */
	public static Content writeCompressResponse(OutputStream out,
			PSHttpServletResponse response, Properties sessionProp,
			ByteArrayOutputStream byteStream) throws IOException {

		if (!(out instanceof ZipOutputStream)
				&& !(out instanceof GZIPOutputStream))
			return null;

		out.flush();
		((DeflaterOutputStream) out).finish();

		try {

			byteStream.writeTo(response.getOutputStream());

			// Content-Length is the compressed size, e.g. 4000 bytes of HTML compressed to 900
			// bytes gives 900.
			response.setContentLength(byteStream.size());

		} catch (SocketException e) {
			return null;
		} catch (ProtocolException ignore) {
			return null;
		} catch (IOException e) {
			return null;
		}

		String encoding = null;

		if (out instanceof ZipOutputStream) {
			encoding = "compress";
		} else {
			encoding = "gzip";
		}

		return new Content(byteStream.toByteArray(), encoding, null);

	}

	/**
	 * HTML overload; the fixed content type keeps isQueryDownload false.
	 */
	public static OutputStream getOutputStream(PSHttpServletRequest request,
			PSHttpServletResponse response, Properties sessionProp,
			ByteArrayOutputStream byteStream) throws IOException {
		return getOutputStream(request, response, sessionProp, byteStream, "text/html; CHARSET=UTF-8");
	}

	/**
	 * Chooses the response stream in this order: plain for IE query results when compressQuery is
	 * false, plain for IE query downloads, gzip when accepted, zip when compress is accepted, else
	 * plain. Compressed streams write into byteStream, not the response, so writeCompressResponse
	 * must follow.
	 */
	public static OutputStream getOutputStream(PSHttpServletRequest request,
			PSHttpServletResponse response, Properties sessionProp,
			ByteArrayOutputStream byteStream, String contentType) throws IOException {
		OutputStream out = null;
		String encodings = null;

		String strCompress = (getFieldValue(sessionProp, "compressResponse"));
		String strBrowserType = getFieldValue(sessionProp, "browserType");
		String strBrowserVersion = getFieldValue(sessionProp, "browserVersion");
		String enableBrowserCache = getFieldValue(sessionProp,
				"enableBrowserCache");

		boolean bBrowserCache = true;

		if (enableBrowserCache != null
				&& enableBrowserCache.equalsIgnoreCase("false"))
			bBrowserCache = false;

		// Compression is turned off when compressResponse is unset and for browserType NETSCAPE
		// with a browserVersion containing 4.; browserType and browserVersion are expected to be
		// set.
		if (strCompress == null
				|| ((strBrowserType.equals("NETSCAPE") && (strBrowserVersion
						.indexOf("4.") >= 0))))
			strCompress = "false";

		encodings = request.getHeader("Accept-Encoding");

		String strQuery = getFieldValue2(sessionProp, "compressQuery");

		String queryString = request.getQueryString();
		if (queryString != null && queryString.indexOf("ICQryName") != -1
				&& strCompress.equals("true")
				&& strQuery.equalsIgnoreCase("false")
				&& sessionProp.getProperty("browserType")
						.equalsIgnoreCase("IE")) {
			out = new BufferedOutputStream(response.getOutputStream());
		} else if (isQueryDownload(request, sessionProp, contentType)) {
			out = new BufferedOutputStream(response.getOutputStream());
		} else if (encodings != null && encodings.indexOf("gzip") != -1
				&& strCompress.equalsIgnoreCase("true")) {
			// Content-Encoding is set before any body byte is written, while headers can still
			// change.
			response.setHeader("Content-Encoding", "gzip");

			out = new GZIPOutputStream(byteStream);

		} else if (encodings != null && encodings.indexOf("compress") != -1
				&& strCompress.equalsIgnoreCase("true")) {
			response.setHeader("Content-Encoding", "compress");

			// The zip form needs an open entry before data is written; one entry holds the whole
			// body.
			out = new ZipOutputStream(byteStream);
			((ZipOutputStream) out).putNextEntry(new ZipEntry("dummy name"));

		} else {
			out = new BufferedOutputStream(response.getOutputStream());
		}

		return out;
	}

	/**
	 * Example: Accept-Encoding gzip, deflate gives ZIP_GZIP, compress alone gives ZIP_ZIP, and
	 * null gives ZIP_NONE.
	 */
	public static int getZipType(String strEncodings) {

		if (strEncodings != null && strEncodings.indexOf("gzip") != -1) {
			return ZIP_GZIP;

		} else if (strEncodings != null && strEncodings.indexOf("compress") != -1) {
			return ZIP_ZIP;
		}

		return ZIP_NONE;
	}

	/**
	 * Sets Cache-Control: private only when the container's server info contains the name tested
	 * here and the response is not yet committed, since headers cannot change after commit.
	 */
	public static void setCacheControl(PSHttpServletResponse response) {
		String strServerInfo = PIAContext.getPIAContext().getServletContext()
				.getServerInfo();

		if (strServerInfo != null && strServerInfo.indexOf("WebSphere") != -1
				&& !response.isCommitted()) {
			response.setHeader("Cache-Control", "private");
		}
	}
	
	 /**
	  * Splits on every occurrence of token and keeps empty pieces, unlike StringTokenizer:
	  * ToArray("a,,b", ",") gives [a, "", b], and a string without the token gives a one-element
	  * array.
	  */
	 public static String[] ToArray(String target, String token)
	 {
		 int num=1;
		 int lastpos=0;
		 int nextpos=0;
		 String[] outArray=null;
		 String temp = target;
		 
		 while ((nextpos = temp.indexOf(token)) != -1)
		 {
			// Only one character is skipped past each match, so counting and splitting are exact
			// for one-character tokens.
			temp = temp.substring(nextpos+1,temp.length());
			++num;
		 }
		 
		 outArray = new String[num];
		 int tst=outArray.length;
		 
		 num=0;
		 lastpos=0;
		 nextpos=0;
		 
		 while ((nextpos = target.indexOf(token)) != -1)
		 {
			 outArray[num] = target.substring(0,nextpos);
			 target = target.substring(nextpos+1,target.length());
			 num++;
		 }
		 
		 // the rest after the last token
		 outArray[num] = target;
		 
		 return outArray;
	 }

	 
	 /**
	  * True only for POST, compared without regard to case.
	  */
	 public static boolean checkGetPost(PSHttpServletRequest request) {
		if(request.getMethod().equalsIgnoreCase("post")) {
			return true;
		}
		return false;
	 }
	
	 public static String filterNonAlphaNumChar(String inStr) {

	 // Keeps only the letters and digits of the input
	 
		String outStr = "";
		// Character.isLetterOrDigit accepts Unicode letters and digits, so a-b_1! gives ab1 and
		// accented letters are kept.
		char[] c = inStr.toCharArray();

		for(int i=0; i<c.length; i++)
		{
			if (Character.isLetterOrDigit(c[i]))
			{
				outStr = outStr + c[i];
			}
		}
		
		return outStr;
	    	
	}
	 
	/**
	 * True when the session's counter is positive.
	 */
	public boolean transactionInProcess(PSHttpServletRequest request) {
		int nCounter = 0;

		nCounter = getTransactionInProcessCount(request);
		
		if (nCounter> 0) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Reads the session attribute counter, stored as a String; a missing session or attribute, a
	 * non-number, or a value <= 0 gives 0.
	 */
	public int getTransactionInProcessCount(PSHttpServletRequest request) {
		String sCounter = null;
		HttpSession session = request.getSession(false);

		if (session == null) {

			return 0;

		}

		sCounter = (String) session.getValue("counter");
		if (sCounter == null) {
			return 0;
		}
		
		try {
			int nCounter = Integer.parseInt(sCounter);
			if (nCounter <= 0 ) {
				return 0;
			} else {
				return nCounter;
				}
			} catch (NumberFormatException e) {
				return 0;
			}

	}
	/**
	 * Sets both logoutcounter and counter to "0", after which transactionInProcess and
	 * logoutInProcess report false; does nothing without a session.
	 */
	private static void resetProcessCounters(PSHttpServletRequest request) {
		String sLogoutCounter = null;
		String sCounter = null;
		HttpSession session = request.getSession(false);
		
		if (session == null) {
			return;
		}

		sLogoutCounter = (String) session.getValue("logoutcounter");
		sLogoutCounter = "0";
		session.putValue("logoutcounter", sLogoutCounter);

		sCounter = (String) session.getValue("counter");
		sCounter = "0";
		session.putValue("counter", sCounter);
		
	}

	/**
	 * Uses the session of the original container request, not the adapter's; getAttribute on an
	 * invalidated session throws IllegalStateException, which is reported as false.
	 */
	public boolean logoutInProcess(PSHttpServletRequest request) {
		String sCounter = null;
		HttpSession session = request.getOriginalRequest().getSession(false);

		if (session == null) {
			return false;
		}
		try {
			sCounter = (String) session.getAttribute("logoutcounter");
			if (sCounter == null) {
				return false;
			}
		} catch (IllegalStateException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
		
		try {
		int nCounter = Integer.parseInt(sCounter);
			if (nCounter <= 0 ) {
				return false;
			} else {
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}

	}

	/**
	 * Same rules as getTransactionInProcessCount, applied to logoutcounter.
	 */
	public static int getLogoutProcessCounter(PSHttpServletRequest request) {
		String sCounter = null;
		HttpSession session = request.getSession(false);

		if (session == null) {

			return 0;

		}

		sCounter = (String) session.getValue("logoutcounter");
		if (sCounter == null) {
			return 0;
		}
		
		try {
			int nCounter = Integer.parseInt(sCounter);
			if (nCounter <= 0 ) {
				return 0;
			} else {
				return nCounter;
				}
			} catch (NumberFormatException e) {
				return 0;
			}

	}

	
	// Parses strNames string and loads all individual tokens
	// into arrList object.
	public static void parseAndLoadCommaSepString(String strNames,
			ArrayList arrList) {
		// Empty pieces between commas are skipped by StringTokenizer, but a blank piece is trimmed
		// to an empty string and kept: "a, ,b" adds a, "" and b.
		StringTokenizer tok = new StringTokenizer(strNames, ",");
		while (tok.hasMoreTokens()) {
			arrList.add(tok.nextToken().trim());
		}

	}

	// Parses strNames string and returns ArrayList
	public static ArrayList parseCommaSepString(String strNames) {

		ArrayList arrList = new ArrayList();

		parseAndLoadCommaSepString(strNames, arrList);
		return arrList;
	}

	// takes hashtable keys and creates one pipe separated string, for example:
	// ICOptions|ICAction

	public static String getPipeSeparatedStringFromHashtableKeys(Hashtable table) {
		if (table == null)
			return null;
		// Key order follows Hashtable iteration, not insertion; keys have to be Strings.
		Set keys = table.keySet();
		Iterator it = keys.iterator();
		StringBuffer buf = new StringBuffer();
		while (it.hasNext()) {
			String key = (String) it.next();
			buf.append(key).append("|");
		}
		// Cuts the trailing pipe: a single key A gives A|, then A; an empty table gives the empty
		// string.
		int l = buf.length();
		if (l > 1)
			--l;
		return buf.substring(0, l);
	}

	/**
	 * Write a message to the psftIDDA log in the current directory.
	 * 
	 * file name example: psftIDDA_localhost_8080_10_10.log where: psftIDDA_
	 * is file name header, localhost_8080 is the server name and port, 10_10
	 * is today's month and day. msg is the msg to write to a file.
	 */
	public static void writeIDDALog(String msg, String serverNameAndPort) {
		// Calendar.MONTH counts from zero, hence the + 1 in the file name. The file is opened in
		// append mode in the working directory on each call and closed right after; println adds a
		// line separator after the explicit CRLF, so entries are separated by a blank line.
		Calendar today = Calendar.getInstance();
		String fileName = "psftIDDA_" + serverNameAndPort + "_"
				+ (today.get(Calendar.MONTH) + 1) + "_"
				+ today.get(Calendar.DAY_OF_MONTH) + ".log";
		try {
			PrintWriter log = new PrintWriter(new FileWriter(fileName, true));
			log.println("[" + (new Date()) + "]" + msg + "\r\n");
			log.close();
		} catch (IOException ioex) {
			ioex.printStackTrace(System.out);
		}
	}

	/**
	 * Formats several message strings, and calls writeIDDALog().
	 * 
	 * @param src
	 *            label of the method that called this method.
	 * @param extraMsg
	 *            user-passed message, eg. "-connection is closed, ( 3), try
	 *            again".
	 */
	public static void doIDDALogging(String src, String extraMsg,
			Exception ex, PSHttpServletRequest psrequest, Properties sessionProp) {
		HttpSession session = null;
		if (psrequest != null)
			session = psrequest.getSession(false);
		// The message is built in this order: source tag, client address and URL, user id,
		// session, method, cookies, headers, IC parameters, exception and extra text.
		String iddamsg = "<debug src=" + src + ">";

		// Request address and URL
		if (psrequest != null) {
			iddamsg += psrequest.getRemoteAddr() + "\r\n";
			String fullURL = psrequest.getScheme() + ":"
					+ psrequest.getServerName() + ":"
					+ psrequest.getServerPort() + psrequest.getRequestURI();
			iddamsg += fullURL + "?" + psrequest.getQueryString() + "\r\n";
		} else {
			iddamsg += "\r\n";

		}
			// sessionProp is read here in every case, so it must not be null even when psrequest
			// is.
			iddamsg += "USERID=" + sessionProp.get("USERID") + "\r\n";

		if (session != null)
			iddamsg += "sessionId=" + session.getId() + " sessionNew="
					+ session.isNew() + "\r\n";
		else
			iddamsg += "sessionId=" + sessionProp.getProperty("sessionId") + "\r\n";

		if (psrequest != null) {
			// Request Method
			iddamsg += "requestMethod=" + psrequest.getMethod() + "\r\n";

			// Cookies
			iddamsg += doIDDACookieLogging(psrequest.getCookies());

			// Headers
			iddamsg += doIDDAHeaderLogging(psrequest);

			// If post, write out all the request parameters starting with IC
			if (psrequest.getMethod().equalsIgnoreCase("post")){
				String icParams = null;
				String sName = "";
				String icType = (String) psrequest.getContentType();

				// Parameters are listed only when the request content type is null or equals c,
				// and only names starting with IC are written.
				if (icType == null || icType.equalsIgnoreCase("c")) {
					Enumeration eParams = psrequest.getParameterNames();
					while (eParams.hasMoreElements()) {
						sName = (String) eParams.nextElement();
						if (sName.startsWith("IC")) {
							icParams = (icParams == null ? "" : icParams) + sName + ": "
									+ psrequest.getParameter(sName) + "\r\n";
						}
					}
				}

				if (icParams != null) {
					iddamsg += "IC params in POST request:\r\n" + icParams
							+ "\r\n";
				}
			}
		}

		// exceptions
		if (ex != null) {
			iddamsg += ex.toString() + "\r\n";
			iddamsg += getFormattedStackTrace(ex);
		} // if
		iddamsg += extraMsg;
		String fileName = "";
		// The log name comes from the request host and port, or else from servletFullLoc;
		// URL.getPort gives -1 when that URL has no explicit port, and a malformed URL leaves the
		// name blank, giving psftIDDA__<month>_<day>.log.
		if (psrequest != null)
			fileName = psrequest.getServerName() + "_"
					+ psrequest.getServerPort();
		else {
			String servletFullLoc = sessionProp.getProperty("servletFullLoc");
			try {
				URL url = new URL(servletFullLoc);
				fileName = url.getHost() + "_" + url.getPort();
			} catch (MalformedURLException mexp) {
				// just use blank fileName
			}
		} // else

		writeIDDALog(iddamsg, fileName);
	} // doIDDALogging(

	/**
	 * Sorts cookies into tools cookies (isToolsCookie), names ending in JSESSIONID, and others;
	 * output is the tools count and lines, then each other group's count before its lines, then
	 * the total. A null array gives the empty string.
	 */
	public static String doIDDACookieLogging(Cookie[] cookies) {
		String iddamsg = "";
		if (cookies != null) {
			int cntTools = 0;
			int cntServlets = 0;
			int cntOthers = 0;
			String otherCookies = "";
			String servletSessionCookies = "";
			for (int i = 0; i < cookies.length; i++) {
				String cookieName = cookies[i].getName();
				if (isToolsCookie(cookieName)) {
					cntTools++;
					if (cookieName.startsWith("PS_TOKENEXPIRE")) {
						Date authExpireDateTime = null;
						String authExpireValue = cookies[i].getValue();
						try {
							// Underscores in the expiry value become spaces so Date(String) can
							// read it; if parsing fails, that cookie is left out of the lines but
							// still counted.
							authExpireValue = authExpireValue.replace('_', ' ');
							authExpireDateTime = new Date(authExpireValue);
							iddamsg += cookieName
									+ ": "
									+ cookies[i].getValue()
									+ " "
									+ authExpireDateTime
									+ "\r\n";
						} catch (Exception e) {
							// Date is malformed and/or invalid
						}
					} else
						iddamsg += cookieName + ": " + cookies[i].getValue()
								+ "\r\n";

				} else if (cookieName.endsWith("JSESSIONID")) {
					cntServlets++;
					servletSessionCookies += cookieName + ": "
							+ cookies[i].getValue() + "\r\n";
				} else {
					cntOthers++;
					otherCookies += cookieName + ": " + cookies[i].getValue()
							+ "\r\n";
				}
			}
			// The tools count goes in front only after the loop, because it is known only then.
			iddamsg = "Number of tools' cookies " + cntTools + "\r\n"
					+ iddamsg;
			iddamsg += "Number of servlet session cookies " + cntServlets
					+ "\r\n";
			iddamsg += servletSessionCookies;
			iddamsg += "Number of other cookies " + cntOthers + "\r\n";
			iddamsg += otherCookies;
			iddamsg += "Total number of cookies "
					+ (new Integer(cookies.length)).toString() + "\r\n";
		}

		return iddamsg;
	}

	/**
	 * Formats several message strings, and calls writeIDDALog() for post
	 * requests that carry ICStateNum.
	 * 
	 * @param src
	 *            label of the method that called this method.
	 * @param extraMsg
	 *            user-passed message, eg. "-connection is closed, ( 3), try
	 *            again".
	 */
	public static void doIDDALogging2(String src, String extraMsg,
			Exception ex, IPSRequestAdapter adrequest, String icType,
			JBStatusBlock statusBlock) {
		if (adrequest == null)
			return;

		// look for ICStateNum and ICElementNum
		String ICStateNum = null;
		String ICElementNum = null;
		Enumeration eParams = adrequest.getParameterNames();
		// The scan stops as soon as ICStateNum is found, so ICElementNum is captured only if it
		// comes earlier; only the first value of each is taken.
		while (eParams.hasMoreElements() && ICStateNum == null) {

			String sName = (String) eParams.nextElement();
			if (sName.equalsIgnoreCase("ICStateNum")) {
				ICStateNum = (String) adrequest.getParameterValues(sName)[0];
			}
			if (sName.equalsIgnoreCase("ICElementNum")) {
				ICElementNum = (String) adrequest.getParameterValues(sName)[0];
			}
		}

		// Logging happens only for POST requests that carry ICStateNum and whose icType is null or
		// c; statusBlock is then required.
		if (ICStateNum == null
				|| (icType != null && !icType.equalsIgnoreCase("c"))
				|| !adrequest.getMethod().equalsIgnoreCase("post"))
			return;

		String iddamsg = "<debug src=" + src + ">";
		// Request parameters
		iddamsg += adrequest.getRemoteAddr() + "\r\n";
		String fullURL = adrequest.getFullURI();
		iddamsg += fullURL + "?" + adrequest.getQueryString() + "\r\n";

		// Cookies
		iddamsg += doIDDACookieLogging2(adrequest.getCookies());

		// Headers
		iddamsg += doIDDAHeaderLogging2(adrequest);

		// state parameters
		iddamsg += "state params in request:\r\n";
		iddamsg += addIDDAParamValue(adrequest, "ICStateNum");
		iddamsg += addIDDAParamValue(adrequest, "ICElementNum");

		iddamsg += " no states available on a post request. OOB search.\r\n";
		// get info from list of blobs in the id da
		iddamsg += statusBlock.getBlobList(icType).listAllBobsInIDDA();

		// exceptions
		if (ex != null) {
			iddamsg += ex.toString() + "\r\n";
			iddamsg += getFormattedStackTrace(ex);
		} // if

		// extra msg
		iddamsg += extraMsg;
		// The log name uses the server name and port of this request.
		writeIDDALog(iddamsg, adrequest.getServerName() + "_"
				+ adrequest.getServerPort());
	}

	/**
	 * Writes one name: value line per value of the parameter, e.g. ICStateNum with values 3 and 4
	 * gives two lines.
	 */
	private static String addIDDAParamValue(IPSRequestAdapter adrequest, String sName) {
		String iddamsg = "";
		// one line per value
		String[] sarValues = adrequest.getParameterValues(sName);
		int nValueCount = sarValues.length;
		for (int i = 0; i < nValueCount; i++) {
			iddamsg += sName + ": "
					+ (String) adrequest.getParameterValues(sName)[i]
					+ "\r\n";
		}
		return iddamsg;
	}

	/**
	 * Unlike doIDDACookieLogging, tools cookies are only names starting with PS_ or equal to
	 * SignOnDefault, each group's lines come before its count, and no cookies give a single total
	 * line of 0.
	 */
	public static String doIDDACookieLogging2(Enumeration eCookies) {
		// Cookies
		String iddamsg = "";
		int cntTools = 0;
		int cntServlets = 0;
		int cntOthers = 0;
		String otherCookies = "";
		String servletSessionCookies = "";
		while (eCookies.hasMoreElements()) {
			IPSReadCookieAdapter cookie = (IPSReadCookieAdapter) eCookies.nextElement();
			String cookieName = cookie.getName();
			if (!cookieName.startsWith("PS_")
					&& !cookieName.equalsIgnoreCase("SignOnDefault")) {
				if (cookieName.endsWith("JSESSIONID")) {
					cntServlets++;
					servletSessionCookies += cookieName + ": "
							+ cookie.getValue() + "\r\n";
				} else {
					cntOthers++;
					otherCookies += cookieName + ": " + cookie.getValue()
							+ "\r\n";
				}
			} else {
				cntTools++;
				if (cookieName.startsWith("PS_TOKENEXPIRE")) {
					Date authExpireDateTime = null;
					String authExpireValue = cookie.getValue();
					try {
						authExpireValue = authExpireValue.replace('_', ' ');
						authExpireDateTime = new Date(authExpireValue);
						iddamsg += cookieName + ": " + cookie.getValue()
								+ " " + authExpireDateTime + "\r\n";
					} catch (Exception e) {
						// Date is malformed and/or invalid
					}
				} else
					iddamsg += cookieName + ": " + cookie.getValue() + "\r\n";

			}
		}
		if (cntTools == 0 && cntServlets == 0 && cntOthers == 0)
			iddamsg += "Total number of cookies: 0  \r\n";
		else {
			iddamsg += "Number of tools' cookies " + cntTools + "\r\n";
			iddamsg += servletSessionCookies;
			iddamsg += "Number of servlet session cookies " + cntServlets
					+ "\r\n";
			iddamsg += otherCookies;
			iddamsg += "Number of other cookies " + cntOthers + "\r\n";
			iddamsg += "Total number of cookies " + (cntTools + cntServlets
					+ cntOthers) + "\r\n";
		}
		return iddamsg;
	}

	// headers
	public static String doIDDAHeaderLogging(PSHttpServletRequest psrequest) {
		String iddamsg = "";
		int cntTools = 0;
		int cntServlets = 0;
		int cntOthers = 0;
		String otherCookies = "";
		String servletSessionCookies = "";
		Enumeration eNames = null;
		String sName = "";
		String sValue = "";
		int nNames = 0;
		// request headers, then extra headers
		eNames = psrequest.getHeaderNames();
		// Cookie headers are left out because cookies are logged on their own; every other header
		// adds one name: value line, using getHeader's single value.
		while (eNames.hasMoreElements()) {
			sName = (String) eNames.nextElement();
			if (!sName.equalsIgnoreCase("Cookie")) {
				nNames++;
				sValue = (String) psrequest.getHeader(sName);
				iddamsg += sName + ": " + sValue + "\r\n";
			}
		}
		// Extra headers held by the adapter are added after the container headers and count toward
		// the same total.
		if (psrequest.extraHeaderCount() > 0) {
			for (int i = 0; i < psrequest.extraHeaderCount(); i++) {
				sName = psrequest.getExtraHeaderName(i);
				sValue = psrequest.getExtraHeader(i);
				if (sName != null && !sName.equalsIgnoreCase("Cookie")) {
					nNames++;
					iddamsg += sName + ": " + sValue + "\r\n";
				}
			}
		}
		iddamsg += "Total Number of header entries - exclude Cookie header: "
				+ nNames + "\r\n";
		return iddamsg;
	}

	// headers
	public static String doIDDAHeaderLogging2(IPSRequestAdapter adrequest) {
		String iddamsg = "";
		int cntTools = 0;
		int cntServlets = 0;
		int cntOthers = 0;
		String otherCookies = "";
		String servletSessionCookies = "";
		Enumeration eNames = null;
		String sName = "";
		String sValue = "";
		int nNames = 0;
		// request headers, then extra headers
		eNames = adrequest.getHeaderNames();
		// Same rules as doIDDAHeaderLogging, read through the request adapter.
		while (eNames.hasMoreElements()) {
			sName = (String) eNames.nextElement();
			if (!sName.equalsIgnoreCase("Cookie")) {
				nNames++;
				sValue = (String) adrequest.getHeader(sName);
				iddamsg += sName + ": " + sValue + "\r\n";
			}
		}
		if (adrequest.extraHeaderCount() > 0) {
			for (int i = 0; i < adrequest.extraHeaderCount(); i++) {
				sName = adrequest.getExtraHeaderName(i);
				sValue = adrequest.getExtraHeader(i);
				if (sName != null && !sName.equalsIgnoreCase("Cookie")) {
					nNames++;
					iddamsg += sName + ": " + sValue + "\r\n";
				}
			}
		}
		iddamsg += "Total Number of header entries - exclude Cookie header: "
				+ nNames + "\r\n";
		return iddamsg;
	}

	/**
	 * Turns a stack trace into HTML-ready text: each line is followed by <br> and CRLF, and blank
	 * lines are dropped because StringTokenizer skips empty tokens.
	 */
	public static String getFormattedStackTrace(Exception e) {
		String strReturn = "";
		StringWriter swriter = new StringWriter();
		PrintWriter writer = new PrintWriter(swriter);
		e.printStackTrace(writer);
		String strTrace = swriter.toString();
		StringTokenizer tokenizer = new StringTokenizer(strTrace, "\n");
		while (tokenizer.hasMoreTokens()) {
			strReturn += tokenizer.nextToken() + "<br>\r\n";
		}
		return strReturn;
	}

	/**
	 * Throwable overload with the same output; Java picks the Exception overload when the
	 * argument's static type is Exception.
	 */
	public static String getFormattedStackTrace(Throwable t) {
		String strReturn = "";

		StringWriter swriter = new StringWriter();
		PrintWriter writer = new PrintWriter(swriter);
		t.printStackTrace(writer);

		String strTrace = swriter.toString();
		StringTokenizer tokenizer = new StringTokenizer(strTrace, "\n");
		while (tokenizer.hasMoreTokens()) {
			strReturn += tokenizer.nextToken() + "<br>\r\n";
		}
		return strReturn;
	}

	/**
	 * Any name starting with PS_ (case-sensitive), the names SignOnDefault, ExpirePage and
	 * HPTabName in any case, or any name ending in refresh counts as a tools cookie.
	 */
	private static boolean isToolsCookie(String cookieName) {
		if (cookieName.startsWith("PS_"))
			return true;
		else if (cookieName.equalsIgnoreCase("SignOnDefault"))
			return true;
		else if (cookieName.equalsIgnoreCase("ExpirePage"))
			return true;
		else if (cookieName.equalsIgnoreCase("HPTabName"))
			return true;
		else if (cookieName.endsWith("refresh"))
			return true;
		else
			return false;
	}
	
	/**
	 * True for IE requests whose query string contains ICQryName and whose content type does not
	 * start with text/html, e.g. text/csv; getOutputStream then sends the body uncompressed.
	 * browserType has to be set in sessionProp.
	 */
	public static boolean isQueryDownload(PSHttpServletRequest request, 
			Properties sessionProp, String contentType) {
		String queryString = request.getQueryString();
		boolean isQuery = false;
		
		if (queryString != null && queryString.indexOf("ICQryName") != -1 
				&& sessionProp.getProperty("browserType")
					.equalsIgnoreCase("IE")
					&& !contentType.toLowerCase().startsWith("text/html")) {
			isQuery = true;
		}
		
		return isQuery;
		
	}
	
	/**
	 * Returns the value of the first ExpirePage cookie, matched in any case, or the empty string.
	 */
	public static String getPortalURI(PSHttpServletRequest psrequest) {
		Cookie[] cookies = psrequest.getCookies();
		String strRedirect = "";
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equalsIgnoreCase("ExpirePage")) {
					strRedirect = cookies[i].getValue();
					break;
				}
			}
		}
		return strRedirect;
	}
	
	/**
	 * Checks only the cache table under the site key, as readFileRetBin does, without touching the
	 * filesystem; request and response are not read, and the name is not resolved through
	 * getSpecFile.
	 */
	public boolean isFileExist(Properties sessionProp,
			PSHttpServletRequest request, PSHttpServletResponse response, String file)
			throws IOException {
		
		String filename = getPSHomePrefixNS(sessionProp.getProperty("psHome")) + "_" + file;

		byte[] fb = (byte[]) PSAuthenticator.getPSCacheHashTable().get(filename);

		if (fb == null)
			return false;
		
		return true;
	}

	/**
	 * Copies request headers to the outgoing connection, skipping names in excludes (compared in
	 * any case); a repeated header passes only the single value getHeader returns.
	 */
	public static void transferHeaders(HttpURLConnection conn, HttpServletRequest request, String[] excludes) {
		Enumeration headers = request.getHeaderNames();
		if (headers == null)
			return;
		while (headers.hasMoreElements()) {
			boolean bSet = true;
			String headerName = (String) headers.nextElement();
			String headerValue = request.getHeader(headerName);
			// Conditional headers are dropped, so the target cannot answer 304 against the
			// browser's cached copy and sends a full response.
			if (headerName.toLowerCase().startsWith("if-")) {
				continue;
			} else if (excludes != null) {
				for (int i = 0; i < excludes.length; i++) {
					if (excludes[i].equalsIgnoreCase(headerName)) {
						bSet = false;
						break;
					}
				}
			}
			if (bSet) {
				conn.setRequestProperty(headerName, headerValue);
			}
		}
	}


	/**
	 * Joins the kept cookies into one Cookie header of the form a=1; b=2, with excludes matched in
	 * any case; when every cookie is excluded the header is set to the empty string.
	 */
	public static void transferCookies(HttpURLConnection conn, 
			HttpServletRequest request, String[] excludes) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) return;
		
		StringBuffer cookieValues = new StringBuffer();
		for (int i = 0; i < cookies.length; i++) {
			boolean bInclude = true;
			Cookie cookie = cookies[i];
			String cookieName = cookie.getName();
			if (excludes != null) {
				for (int j = 0; j < excludes.length; j++) {
					if (excludes[j].equalsIgnoreCase(cookieName)) {
						bInclude = false;
						break;
					}
				}
			}
			if (bInclude) {
				cookieValues.append(cookieName).append("=");
				cookieValues.append(cookie.getValue()).append("; ");
			}
		}
		String cookieValuesStr = cookieValues.toString();
		if (cookieValuesStr == null) return;
		
		// Cuts the separator left after the last cookie.
		if (cookieValuesStr.endsWith("; ")) {
			cookieValuesStr = cookieValuesStr.substring(0, 
					cookieValuesStr.length()-2);
		}
		
		conn.setRequestProperty("Cookie", cookieValuesStr);
	}
	
	/**
	 * Opens the connection's output stream and writes the stored POST body if there is one; write
	 * errors are printed and not rethrown. It runs before connect() and getResponseCode(), since
	 * HttpURLConnection needs output set up before the request is sent.
	 */
	public static void transferRequestBody(HttpURLConnection conn, 
			PSHttpServletRequest psrequest) throws IOException {
		
		OutputStream outputConn = null;

		try {
			conn.setDoOutput(true);
			outputConn = conn.getOutputStream();
			
			byte[] postDataBin = psrequest.getPostDataBin();
			if (postDataBin != null) {
				outputConn.write(psrequest.getPostDataBin());
				outputConn.flush();
			}

			outputConn.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			if (outputConn != null){
				outputConn.close();
			}
		}
	}
	
	/**
	 * Replays the current request to the address in the cached discoveryMap without the portal
	 * session cookie, then relays that reply to the browser and throws PsftResubmitException to
	 * say the response is done. If the replay cannot be sent, the error is logged and the method
	 * returns normally.
	 */
	public static void onResubmit(PSHttpServletRequest psrequest,
			PSHttpServletResponse psresponse, Properties sessionProp, 
			Hashtable sessionInfo) 
					throws PsftResubmitException {
		
		HttpURLConnection conn = null;
		int nResponseCode = 0;
		try {

			String queryString;
			try {

				HttpServletRequest request = psrequest.getOriginalRequest();

				queryString = request.getQueryString();

				String sessionCookieName = getFieldValue(sessionProp, 
						"portalServletSessionCookieName");

				if (queryString != null) {
					// Removes the session cookie parameter: with cookie name JSID,
					// a=1&JSID=xyz&b=2 keeps a=1& and b=2, giving a=1&b=2; a=1&JSID=xyz leaves
					// a=1& and is cut to a=1 below.
					int nStart = queryString.indexOf(sessionCookieName + "=");
					
					if (nStart != -1) { // cookie exists
						int nEnd = queryString.indexOf("&", nStart + 1);
						StringBuffer tmpBuffer = new StringBuffer();
						if (nStart > 0) {
							tmpBuffer.append(queryString.substring(0, nStart)); // the part before cookie name
						}
						if (nEnd != -1) {
							tmpBuffer.append(queryString.substring(nEnd + 1)); // the part after the cookie and value
						}
						String tmpString = tmpBuffer.toString();
						
						// A trailing & is kept only if the original query string ended with one.
						if (!queryString.endsWith("&") && tmpString.endsWith("&")) {
							queryString = tmpString.substring(0, tmpString.length() - 1);
						}
						else {
							queryString = tmpString;
						}
					} // cookie exists

					if (queryString == null || queryString.length() == 0) {
					} else {
						queryString = "?" + queryString;
					}
				}

				// Address and port come from the discoveryMap in the cache table; any missing
				// piece throws and is handled by the catch below.
				Hashtable psCache = PSAuthenticator.getPSCacheHashTable();
				if (psCache == null) throw new Exception("unable to find PSCacheHashTable");

				HashMap discoveryMap = (HashMap)psCache.get("discoveryMap");
				if (discoveryMap == null) throw new Exception("unable to find discoveryMap");

				String listenAddr = (String)discoveryMap.get("ps.discovery.listenAddress");
				if (listenAddr == null) throw new Exception("unable to find ipaddress");

				String port = (String)discoveryMap.get("ps.discovery.listenPort");
				if (port == null) throw new Exception("unable to find port");

				// The request is resent over plain http with the same URI and the filtered query
				// string.
				URL url = new URL("http", listenAddr, Integer.parseInt(port), 
						request.getRequestURI() + (queryString != null ? queryString : ""));
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod(request.getMethod());
				// Redirects are not followed, so a 3xx status and its Location header pass through
				// to the browser.
				conn.setInstanceFollowRedirects(false);
				conn.setDoInput(true);

				String[] excludeHeaders = { "Cookie" };
				transferHeaders(conn, request, excludeHeaders);

				// Each sessionInfo entry becomes a request header and replaces a copied header of
				// the same name, since setRequestProperty overwrites earlier values.
				Enumeration headers = sessionInfo.keys();
				while (headers.hasMoreElements()) {
					String extraHeader = headers.nextElement().toString();
					String extraHeaderValue = sessionInfo.get(extraHeader).toString();
					conn.setRequestProperty(extraHeader, extraHeaderValue);
				}

				conn.setRequestProperty("PSWebServerName", request.getServerName());

				// pass all cookies except the session cookie
				String[] excludeCookies = {sessionCookieName};
				transferCookies(conn, request, excludeCookies);

				transferRequestBody(conn, psrequest);

				conn.connect();
				nResponseCode = conn.getResponseCode();			
			} catch (Throwable t) { 
				// Any failure before the reply is read ends here, leaving the caller to handle the
				// request itself.
				PIAContext.getPIAContext().log(
						"Try LOGIN to current session:" + t.getMessage());
				return;
			}

			OutputStream out = null;
			try {
				// Once the target has answered, the current session is invalidated before the
				// reply is relayed.
				HttpSession session = psrequest.getSession(false);
				if (session != null) {
					session.invalidate();
				}

				HttpServletResponse response = (HttpServletResponse)
						(psresponse.getPerfMonResponse());
				response.setStatus(nResponseCode);

				boolean bSecure = PSAuthenticator.isAuthTokenCookieSecure(sessionProp, 
						psrequest.getScheme());
				// sets headers to response
				int i = 0;
				// Header index 0 of HttpURLConnection has a null key and the status line as value,
				// so it is skipped; the loop ends only when both key and value are null.
				while (true) {
					String headerName = conn.getHeaderFieldKey(i);
					String headerValue = conn.getHeaderField(i);
					if (headerName == null && headerValue == null) {
						break;
					}
					if (headerName != null) {
						// Set-Cookie headers are rebuilt as Cookie objects so the secure flag from
						// isAuthTokenCookieSecure applies; ones that cannot be parsed are dropped.
						if (headerName.equalsIgnoreCase("Set-Cookie")) {
							Cookie newCookie = 
									PSHttpUtil.createCookie(headerValue, bSecure /* set secure */);
							if (newCookie != null) {
								response.addCookie(newCookie);
							}
						}
						else {
							response.addHeader(headerName, headerValue);
						}

					}
					i++;
				}

				// write output stream
				InputStream in = conn.getErrorStream();
				if (in == null)
					in = conn.getInputStream();
				out = response.getOutputStream();

				byte[] buf = new byte[2048];
				int count = -1;
				while ((count = in.read(buf, 0, 2048)) > 0){
					out.write(buf, 0, count);
				}

				out.flush();
				// Throwing after a full relay tells the caller the response is already written.
				throw new PsftResubmitException();
			} finally {
				if (out != null) { 
					out.close(); // close the output stream.
				}
			}
		} catch (IOException ignore){
			// An I/O failure during the relay is reported the same way, since the response may
			// already be partly written.
			throw new PsftResubmitException();
	     } finally {
	      // The connection is released on every path, including the early return.
	      if(conn != null){ 
	        conn.disconnect(); // disconnect the connection.  
	      }
	    }
	}


	/**
	* Creates a Cookie from a Set-Cookie header
	*/

	private static Cookie createCookie(String strCookie, boolean bSecure) 
	{
		// Parses a Set-Cookie value: the first field gives name and value, later fields set
		// domain, path, expiry, version and comment, and secure comes from the flag or the secure
		// attribute. Defaults are path / and max age -1, a session cookie. Any parse error gives
		// null.
		try {
			String[] fields = strCookie.split(";\\s*");
			// A first field without = makes substring throw, so the whole header yields null.
			int index = fields[0].indexOf("=");
			String name = fields[0].substring(0, index);
			String value = fields[0].substring(index+1);
			Cookie result = new Cookie(name, value);
			result.setPath("/");
			result.setMaxAge(-1);
			result.setSecure(bSecure);
			// Attributes not handled here, such as HttpOnly, are ignored.
			for (int i = 1; i < fields.length; i++) {
				if ("secure".equalsIgnoreCase(fields[i])) {
					result.setSecure(true);
				}
				else if ((index = fields[i].indexOf('=')) > 0) {
					name = fields[i].substring(0, index);
					if ("domain".equalsIgnoreCase(name)) {
						value = fields[i].substring(index+1);
						if (!value.equals("")) {
							result.setDomain(value);
						}
					}
					else if ("path".equalsIgnoreCase(name)) {
						value = fields[i].substring(index+1);
						if (!value.equals("")) {
							result.setPath(value);
						}
					}
					else if ("expires".equalsIgnoreCase(name)) {
						value = fields[i].substring(index+1);
						if (!value.equals("")) {
							DateFormat formatter = null;
							// Dashed dates use the dd-MMM-yyyy layout, others the dd MMM yyyy
							// layout; both are read as GMT.
							if (value.indexOf("-") != -1) {
								formatter = new SimpleDateFormat("EEEEE, dd-MMM-yyyyy HH:mm:ss zzz", Locale.US);
							}
							else {
								formatter = new SimpleDateFormat("EEE, dd MMM yyyyy HH:mm:ss zzz", Locale.US);
							}
							formatter.setTimeZone(new SimpleTimeZone(0, "GMT"));
							Date d = formatter.parse(value);
							Date now = new Date();
							// Example: an expiry 3600 seconds ahead gives max age 3600, and a past
							// date gives 0, which tells the browser to delete the cookie.
							if (d.before(now)) { // expired
								result.setMaxAge(0);
							}
							else { // still alive
								result.setMaxAge((int)((d.getTime() - now.getTime())/1000));
							}
						}
					}
					else if ("version".equalsIgnoreCase(name)) {
						value = fields[i].substring(index+1);
						if (!value.equals("")) {
							result.setVersion(Integer.parseInt(value));
						}
					}
					else if ("comment".equalsIgnoreCase(name)) {
						value = fields[i].substring(index+1);
						if (!value.equals("")) {
							result.setComment(value);
						}
					}
				}
			}
			return result;
		}
		catch (Exception pe) {
		}
		return null;
	}
}
