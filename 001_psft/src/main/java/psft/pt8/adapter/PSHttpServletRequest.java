/*
 * Wraps a servlet request so that its server name, port, scheme, method, query string, request URI
 * and path info can be overridden, and parameters from the query string and a form POST body can
 * be read through one merged table. The constructor copies a few request values and a charset
 * taken from a cookie, and init then sets the server name and port from reverse-proxy settings or
 * session properties. Parameter accessors all call parseParams, which builds the table lazily and
 * caches it in params until setQueryString or clearPostParams drops it. Extra headers added with
 * setHeader are answered by getHeader when the container has no header of that name.
 */
package psft.pt8.adapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import psft.pt8.util.JSR168URL;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.Param;
import psft.pt8.util.Params;
import psft.pt8.util.RPSSettings;

/**
 * Implements Serializable, but the wrapped request and the session are transient, so after
 * deserialization only the copied string fields and the override fields keep their values.
 */
public class PSHttpServletRequest implements Serializable {
    private static final boolean DEBUG = false;
    public static final String IGNOREPARAMTEMPL = "IgnoreParamTempl";

    private transient HttpServletRequest m_httpRequest;
    /**
     * Parameter table built by parseParams; each value is either a String or a String[], and null
     * means it has not been built yet.
     */
    protected Hashtable params = null;
    private byte[] postedBytes = null;
    /**
     * Stays -1 until a POST body has been read; it can later shrink below the real body length
     * when trailing bytes are blanked.
     */
    private int postedDataLen = -1;
    private String m_strScheme = null;
    private String m_strServerName = null;
    /**
     * -1 means no override is set, so getServerPort falls back to the container's port.
     */
    private int m_nPort = -1;
    private String defaultContentType = "text/html";
    private String m_queryString = null;
    private String m_pathInfo = null;
    private String m_requestURI = null;
    /**
     * Extra headers keyed by lower-cased name, which lets lookups ignore case.
     */
    private Hashtable headers_out = new Hashtable(15, 0.9f);
    /**
     * Array snapshots of headers_out built by parseExtraHeader; both are null whenever the
     * snapshot is stale or not built yet.
     */
    private String[] header_keys = null;
    private String[] header_values = null;
    Hashtable postParameters = null;
    private String m_method = null;
    boolean m_bUseRPS = false;
    private String m_charSet = "UTF-8";
    /**
     * When false, parseParams never reads the request body; clearPostParams clears it so the body
     * is not read again.
     */
    boolean m_bTargetContent = true;
    String authType;
    String ctxPath;
    String servletPath;
    transient HttpSession session;
    String remoteAddr;
    String remoteHost;
    
    private boolean m_isPerfTestPage = false;
    private Date m_ptp_B1Timer = null;
    private Date m_ptp_B2Timer = null;
    private String m_ptp_StrC1Timer = null;
    private String m_ptp_StrC2Timer = null;

    /**
     * The charset comes from the first cookie whose name matches ProcessingCharSet ignoring case,
     * and is UTF-8 when there is no such cookie. The request values are read once here, so later
     * calls to getAuthType, getServletPath and getRemoteAddr return these copies rather than
     * asking the container again.
     */
    public PSHttpServletRequest(HttpServletRequest httpRequest) throws UnsupportedEncodingException {
        this.m_httpRequest = httpRequest;
        Cookie[] myCookie = httpRequest.getCookies();
        String charset = "UTF-8";
        for (int i = 0; (myCookie != null) && (i < myCookie.length); i++) {
            if (myCookie[i].getName().equalsIgnoreCase("ProcessingCharSet")) {
                charset = myCookie[i].getValue();
                break;
            }
        }

        this.m_charSet = charset;

        this.authType = this.m_httpRequest.getAuthType();
        this.ctxPath = this.m_httpRequest.getContextPath();
        this.servletPath = this.m_httpRequest.getServletPath();
        this.m_pathInfo = this.m_httpRequest.getPathInfo();
        this.session = this.m_httpRequest.getSession(false);
        this.remoteAddr = this.m_httpRequest.getRemoteAddr();
        this.remoteHost = this.m_httpRequest.getRemoteHost();
    }

    /**
     * Shallow copy: headers_out and postParameters are shared with the source, so setHeader on
     * either object changes both maps. Neither params nor the body bytes are copied, so the copy
     * builds its own parameter table on first use, and m_charSet stays at its default.
     */
    public PSHttpServletRequest(PSHttpServletRequest psRequest) {
        this.m_httpRequest = psRequest.m_httpRequest;
        this.m_strScheme = psRequest.m_strScheme;
        this.m_strServerName = psRequest.m_strServerName;
        this.m_nPort = psRequest.m_nPort;
        this.defaultContentType = psRequest.defaultContentType;
        this.m_queryString = psRequest.m_queryString;
        this.m_pathInfo = psRequest.m_pathInfo;
        this.m_requestURI = psRequest.m_requestURI;
        this.headers_out = psRequest.headers_out;
        this.header_keys = psRequest.header_keys;
        this.header_values = psRequest.header_values;
        this.postParameters = psRequest.postParameters;
        this.m_method = psRequest.m_method;
        this.authType = psRequest.authType;
        this.ctxPath = psRequest.ctxPath;
        this.servletPath = psRequest.servletPath;
        this.remoteAddr = psRequest.remoteAddr;
        this.remoteHost = psRequest.remoteHost;
    }

    /**
     * Server-name resolution has two stages. The lower-cased remote host is looked up in the proxy
     * settings, and on a hit the server name and the HTTPS or HTTP port (chosen by the request
     * scheme) come from that entry and m_bUseRPS is set. Any miss, a blank host or null settings
     * falls back to the session properties.
     */
    public void init(Properties pSessionProps, RPSSettings settings) {
        boolean skipSettings = false;

        if (settings != null) {
            String strRemoteHost = this.m_httpRequest.getRemoteHost();

            if ((strRemoteHost == null) || (strRemoteHost.length() == 0)) {
                skipSettings = true;
            } else {
                strRemoteHost = strRemoteHost.toLowerCase();
               RPSSettings.RPSInfo info = settings.getRPSInfo(strRemoteHost);

                if (info != null) {
                    setServerName(info.getServerName());

                    if ("https".equalsIgnoreCase(this.m_httpRequest.getScheme())) {
                        setServerPort(info.getServerHttpsPort());
                    } else {
                        setServerPort(info.getServerHttpPort());
                    }

                    this.m_bUseRPS = true;
                } else {
                    skipSettings = true;
                }
            }
        } else {
            skipSettings = true;
        }

        // The m_bUseRPS check keeps values from an earlier successful proxy match on this object;
        // a blank property value leaves the current override unchanged.
        if (skipSettings && !this.m_bUseRPS) {
            String strServerName = PSHttpUtil.getFieldValue(pSessionProps, "pswebservername");
            String strServerPort = PSHttpUtil.getFieldValue(pSessionProps, "port");

            if ((strServerName != null) && (strServerName.length() != 0)) {
                setServerName(strServerName);
            }

            if ((strServerPort != null) && (strServerPort.length() != 0)) {
                setServerPort(strServerPort);
            }
        }

        // Refreshed because the session may have been created after the constructor ran;
        // getSession(false) never creates one.
        this.session = this.m_httpRequest.getSession(false);
    }

    public boolean getIsThroughRPS() {
        return this.m_bUseRPS;
    }

    public HttpServletRequest getOriginalRequest() {
        return this.m_httpRequest;
    }

    /**
     * A multi-valued parameter returns only its first value, which is the query-string value when
     * both sources had the name.
     */
    public String getParameter(String name) {
        parseParams();

        Object val = this.params.get(name);

        if (val == null) {
            return null;
        } else {
            if (val instanceof String[]) {
                return ((String[]) val)[0];
            } else {
                return (String) val;
            }
        }
    }

    /**
     * Writes into the cached table, so the value survives only until setQueryString or
     * clearPostParams rebuilds it; it replaces, and does not append to, any existing values.
     */
    public void setParameter(String name, String value) {
        parseParams();

        if (this.params != null) {
            this.params.put(name, value);
        }
    }

    /**
     * A single String value is wrapped in a one-element array, so callers always get an array or
     * null.
     */
    public String[] getParameterValues(String name) {
        parseParams();

        Object val = this.params.get(name);

        if (val == null) {
            return null;
        } else {
            if (val instanceof String) {
                String[] va = { (String) val };

                return va;
            } else {
                return (String[]) val;
            }
        }
    }

    public Enumeration getParameterNames() {
        parseParams();

        return this.params.keys();
    }

    /**
     * Builds params once. Query parameters come from getQueryString, the body is read only for a
     * POST with the content gate open, and then the two sources are merged. The body is read when
     * the content type starts with application/x-www-form-urlencoded or when the upper-cased query
     * contains POSTDATABIN=Y; in the second case the raw bytes are kept and parsed into parameters
     * only if DISCONNECT=Y is also present.
     */
    protected void parseParams() {
        Hashtable queryParameters;
        boolean bSavePostBin = false;
        // Read before the cache check; the upper-cased copy is used only to test for the
        // POSTDATABIN and DISCONNECT flags.
        String queryString = this.getQueryString();


        if (this.params != null) {
            return;
        }

        queryParameters = null;

        try {
            // A malformed query string counts as having no query parameters instead of failing the
            // whole parse.
            queryParameters = PSHttpUtil.parseQueryString(this.getQueryString());
        } catch (IllegalArgumentException e) {
            queryParameters = null;
        }

        if (queryString != null) {
            queryString = queryString.toUpperCase();
            if (queryString.indexOf("POSTDATABIN=Y") != -1) {
                bSavePostBin = true;
            }
        }
        
        // A null postParameters together with an open gate is what allows a body read; once
        // parameters exist from an earlier call the stream is not read again.
        if (this.postParameters == null && this.m_bTargetContent) {
            String contentType = this.m_httpRequest.getContentType();

            if ("POST".equals(this.getMethod())) {
                if (bSavePostBin || (contentType != null) && (contentType.startsWith("application/x-www-form-urlencoded"))) {
                    try {
                        ServletInputStream is;

                        is = this.m_httpRequest.getInputStream();
                        this.postedDataLen = this.m_httpRequest.getContentLength();
                        // Read the posted binary items
                        this.postedBytes = PSHttpUtil.getPostDataBin(this.postedDataLen, is);

                        if (!bSavePostBin) {
                            this.postParameters = PSHttpUtil.parsePostData(this.m_httpRequest.getContentLength(), this.postedBytes);
                        } else {
                            // binary post: parameters are only parsed on disconnect
                            if (queryString.indexOf("DISCONNECT=Y") != -1) {
                                this.postParameters = PSHttpUtil.parsePostData(this.m_httpRequest.getContentLength(), this.postedBytes);

                                // The parsed values are expected to be String arrays here; the
                                // cast is applied to whatever parsePostData stored.
                                String[] opridarray = (String[])this.postParameters.get("userid");
                                String[] pwdarray = (String[]) this.postParameters.get("pwd");
                                if (opridarray!=null && pwdarray!=null
                                        && null != opridarray[0] && null != pwdarray[0] 
                                        && opridarray[0].length()>0 
                                        && pwdarray[0].length()>0) {
                                    // blank out the trailing user id / password part of the posted data
                                    int reducesize = 13;
                                    reducesize += (opridarray[0].length() + pwdarray[0].length());
                                    
                                    // The guard keeps the index postedDataLen - i inside the array
                                    // and stops postedDataLen from going negative.
                                    if (this.postedBytes != null
                                            && this.postedDataLen <= this.postedBytes.length
                                            && reducesize <= this.postedDataLen) {
                                        for (int i = 1; i <= reducesize; i++) {
                                            this.postedBytes[this.postedDataLen-i] = ' ';
                                        }
                                        this.postedDataLen -= reducesize;   
                                    }
                                }
                            } 
                            else {
                                // A binary POST without DISCONNECT=Y contributes no parameters;
                                // its bytes stay available through getPostDataBin.
                                this.postParameters = null;
                            }
 
                        }
                    } catch (IllegalArgumentException e) {
                        this.postParameters = null;
                    } catch (IOException e) {
                        this.postParameters = null;
                    }
                }
            }
        }

        // figure out what to do for this request
        if ((queryParameters == null) && (this.postParameters == null)) {
            this.params = new Hashtable();

            return;
        } else if (queryParameters == null) {
            this.params = this.postParameters;

            return;
        } else if (this.postParameters == null) {
            this.params = queryParameters;

            return;
        }

        // we have both query and post parameters
        // need to merge them together into one list
        Enumeration postKeys = this.postParameters.keys();

        while (postKeys.hasMoreElements()) {
            String postKey = (String) postKeys.nextElement();
            Object postValue = this.postParameters.get(postKey);
            Object queryValue = queryParameters.get(postKey);

            if (queryValue == null) {
                // wasn't in the query / url string
                queryParameters.put(postKey, postValue);
            } else {
                // was in both; merge
                Vector queryValues = new Vector();

                if (queryValue instanceof String) {
                    queryValues.addElement(queryValue);
                } else if (queryValue instanceof String[]) {
                    String[] queryArray = (String[]) queryValue;

                    for (int i = 0; i < queryArray.length; i++) {
                        queryValues.addElement(queryArray[i]);
                    }
                }

                if (postValue instanceof String) {
                    queryValues.addElement(postValue);
                } else if (postValue instanceof String[]) {
                    String[] postArray = (String[]) postValue;

                    for (int i = 0; i < postArray.length; i++) {
                        queryValues.addElement(postArray[i]);
                    }
                }

                // build the final array
                String[] queryArray = new String[queryValues.size()];

                for (int i = 0; i < queryArray.length; i++) {
                    queryArray[i] = (String) queryValues.elementAt(i);

                }

                queryParameters.put(postKey, queryArray);
            }
        }

        this.params = queryParameters;
    }

    /**
     * Returns the raw body bytes when a body was read, otherwise null; after blanking, only the
     * first getPostDataLen bytes hold the remaining data.
     */
    public byte[] getPostDataBin() {
        return this.postedBytes;
    }

    public int getPostDataLen() {
        return this.postedDataLen;
    }

    public String getAuthType() {
        return this.authType;
    }

    /**
     * The context path is reported as empty when the serverInfo field value, looked up with no
     * properties, starts with apachejserv ignoring case; otherwise it is the value copied at
     * construction.
     */
    public String getContextPath() {
        if (PSHttpUtil.getFieldValue(null, "serverInfo") != null) {
            if (PSHttpUtil.getFieldValue(null, "serverInfo").toLowerCase().startsWith("apachejserv")) {
                return "";
            }
        }

        return this.ctxPath;
    }

    public Cookie[] getCookies() {
        return this.m_httpRequest.getCookies();
    }

    public long getDateHeader(String name) {
        return this.m_httpRequest.getDateHeader(name);
    }

    /**
     * The container's header wins, and headers added with setHeader are only a fallback.
     * getHeaderNames does not list these added headers.
     */
    public String getHeader(String name) {
        String s = this.m_httpRequest.getHeader(name);

        if (s != null) {
            return s;
        }

        // fall back to the headers set on this wrapper
        return getExtraHeader(name);
    }

    public Enumeration getHeaderNames() {
        return this.m_httpRequest.getHeaderNames();
    }

    public int getIntHeader(String name) {
        return this.m_httpRequest.getIntHeader(name);
    }

    /**
     * An override set by setMethod wins over the container's method, and parseParams uses this
     * value to decide whether to read a body.
     */
    public String getMethod() {
        if (this.m_method != null) {
            return this.m_method;
        }

        return this.m_httpRequest.getMethod();
    }

    /**
     * Switching to GET drops the post parameters for future parses, but a params table that is
     * already built keeps the merged values. A null method throws NullPointerException.
     */
    public void setMethod(String method) {
        this.m_method = method;

        if (method.equalsIgnoreCase("GET")) {
            postParameters = null;
        }
    }

    public String getPathInfo() {
        return this.m_pathInfo;
    }

    /**
     * Closing the content gate before re-parsing makes the rebuilt table hold only the query
     * parameters and keeps the body stream from being read.
     */
    public void clearPostParams() {
        this.m_bTargetContent = false;
        this.params = null;
        this.postParameters = null;
        parseParams();
    }

    public void setPathInfo(String pathInfo) {
        this.m_pathInfo = pathInfo;
    }

    public String getPathTranslated() {
        return this.m_httpRequest.getPathTranslated();
    }

    public String getQueryString() {
        if (this.m_queryString != null) {
            return this.m_queryString;
        }

        return this.m_httpRequest.getQueryString();
    }

    /**
     * Get the templated URL, without the parameters listed in the IgnoreParamTempl parameter.
     * 
     * @throws MalformedURLException
     * @see JSR168URL
     */
    public static String getURLForFindCrefByURL(String strURL) throws MalformedURLException {
        String _strURL = strURL;

        //backward compatible, JSR168 -> CR
        if (JSR168URL.isJSR168URL(strURL)) {
            _strURL = (new JSR168URL(strURL)).getRegisteredURL();
        }

        int index = _strURL.indexOf("?");

        if (index == -1) {
            return _strURL;
        }

        String query = _strURL.substring(index);

        if ("".equals(query)) {
            return _strURL;
        }

        // The substring passed in still starts with the question mark.
        Params parms = Params.parseParams(query);

        if (parms == null) {
            return _strURL;
        }

        Param ignoreParams = parms.getParam(IGNOREPARAMTEMPL);

        if (ignoreParams == null) {
            return _strURL;
        }

        StringTokenizer st = new StringTokenizer(ignoreParams.getValue(), ",");

        while (st.hasMoreTokens()) {
            parms.remove(st.nextToken());
        }

        parms.remove(IGNOREPARAMTEMPL);

        query = parms.toString();

        if (!"".equals(query)) {
            query = new StringBuffer("?").append(query).toString();
        }

        return new StringBuffer(_strURL.substring(0, index)).append(query).toString();
    }

    /**
     * A null query string is ignored; otherwise the cached table is discarded and rebuilt at once,
     * which may read the POST body if it has not been read yet.
     */
    public void setQueryString(String queryString) {
        if (queryString != null) {
            this.m_queryString = queryString;
            this.params = null;
            parseParams(); // update the internal parameter hashtable
        }
    }

    public String getRemoteUser() {
        return this.m_httpRequest.getRemoteUser();
    }

    public String getRequestedSessionId() {
        return this.m_httpRequest.getRequestedSessionId();
    }

    public void setRequestURI(String uri) {
        this.m_requestURI = uri;
    }

    public String getRequestURI() {
        if (this.m_requestURI != null) {
            return this.m_requestURI;
        }

        return this.m_httpRequest.getRequestURI();
    }

    public String getRequestURL() {
        return this.m_httpRequest.getRequestURL().toString();
    }

    public String getPortalURI() {
        return generateURI("psp");
    }
    
    /**
     * Builds scheme, server name, a port unless it is 80 or 443 (whatever the scheme), the context
     * path and the servlet path, then swaps the last path segment for the given servlet name. For
     * example, with port 8000, context /ctx and servlet path /psp/x, the string ending
     * :8000/ctx/psp/x is cut to :8000/ctx/psp/ and the name is appended.
     */
    public String getURIServerPath(String sServletName) {
        String sURI = new StringBuffer().append(this.getScheme()).append("://")
                .append(this.getServerName()).toString();
        if (this.getServerPort() != 80 && this.getServerPort() != 443)
            sURI = new StringBuffer().append(sURI).append(":").append(
                    this.getServerPort()).toString();

        if (this.getContextPath() != null)
            sURI = new StringBuffer().append(sURI).append(this.getContextPath()).toString();

        sURI = new StringBuffer().append(sURI).append(this.getServletPath()).toString();
        int servletNameStartIndex = sURI.lastIndexOf('/');
        sURI = sURI.substring(0, servletNameStartIndex);
        sURI = new StringBuffer().append(sURI).append('/').toString();

        sURI = new StringBuffer().append(sURI).append(sServletName).toString();
        return sURI;
    }

    /**
     * Appends the first segment of the path info, with both slashes, to the server path; for
     * example a path info of /site/home/x adds /site/. When there is no second slash, indexOf
     * returns -1, so substring(0, 0) appends nothing.
     */
    private String generateURI(String sServletName) {
        String sURI = getURIServerPath(sServletName);
        String sPSHome = this.getPathInfo();
        int PSHomeEndIndex = sPSHome.indexOf('/', 1);
        sURI = new StringBuffer().append(sURI).append(
                sPSHome.substring(0, PSHomeEndIndex + 1)).toString();
        return sURI;
    }
    
    public String getContentURI() {
        return generateURI("psc");
    }

    /**
     * @return JSR168 URI
     */
    public String getJSR168URI() {
        return generateURI("jsr");
    }

    public String getServletPath() {
        return this.servletPath;
    }

    /**
     * The cached session is returned only while the container still reports the requested session
     * id as valid; otherwise the container decides, creating a session only if create is true.
     */
    public HttpSession getSession(boolean create) {
        if ((this.session != null) && isRequestedSessionIdValid()) {
            return this.session;
        }

        return this.m_httpRequest.getSession(create);
    }

    public boolean isRequestedSessionIdFromCookie() {
        return this.m_httpRequest.isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromUrl() {
        return this.m_httpRequest.isRequestedSessionIdFromUrl();
    }

    public boolean isRequestedSessionIdFromURL() {
        return this.m_httpRequest.isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdValid() {
        return this.m_httpRequest.isRequestedSessionIdValid();
    }

    // ServletRequest versions that same as those of HttpServletRequest only without the HttpRequest prefix

    public Object getAttribute(String name) {
        return this.m_httpRequest.getAttribute(name);
    }

    public String getCharacterEncoding() {
        return this.m_httpRequest.getCharacterEncoding();
    }

    /**
     * @return Length of the post data, or -1 if not known.See serlvet docs for ServletRequest. (java.servlet.http.HTTPServletRequest.getContentLength().
     */
    public int getContentLength() {
        return this.m_httpRequest.getContentLength();
    }

    /**
     * @return Returns the "real" request's Content-Type if known via headers. See servlet docs for ServletRequest (java.servlet.http.HTTPServletRequest.getContentType()).
     */
    public String getContentType() {
        return this.m_httpRequest.getContentType();
    }

    /**
     * Just a stored value, text/html until set; it is separate from the request's own
     * Content-Type.
     */
    public String getDefaultContentType() {
        return this.defaultContentType;
    }

    public void setDefaultContentType(String defaultContentType) {
        this.defaultContentType = defaultContentType;
    }

    public ServletInputStream getInputStream() throws IOException {
        return this.m_httpRequest.getInputStream();
    }

    public String getProtocol() {
        return this.m_httpRequest.getProtocol();
    }

    public BufferedReader getReader() throws IOException {
        return this.m_httpRequest.getReader();
    }

    public String getRealPath(String path) {
        return this.m_httpRequest.getRealPath(path);
    }

    public String getRemoteAddr() {
        return this.remoteAddr;
    }

    /**
     * Asks the container each time, unlike getRemoteAddr, which returns the value copied at
     * construction.
     */
    public String getRemoteHost() {
        return this.m_httpRequest.getRemoteHost();
    }

    public void setScheme(String strScheme) {
        this.m_strScheme = strScheme;
    }

    public void setServerName(String strName) {
        this.m_strServerName = strName;
    }

    /**
     * Accepts a bare port or a host:port string and keeps the part after the first colon; for
     * example web1:8443 gives 8443. Null or empty resets the override to -1, and non-numeric text
     * makes Integer.valueOf throw NumberFormatException.
     */
    public void setServerPort(String strPort) {
        if ((strPort != null) && (strPort.length() > 0)) {
            int pos = strPort.indexOf(":");

            if (pos != -1) {
                this.m_nPort = Integer.valueOf(strPort.substring(pos + 1, strPort.length())).intValue();
            } else {
                this.m_nPort = Integer.valueOf(strPort).intValue();
            }
        } else {
            this.m_nPort = -1;
        }
    }

    public String getScheme() {
        if (this.m_strScheme != null) {
            return this.m_strScheme;
        }

        return this.m_httpRequest.getScheme();
    }

    /**
     * The order is the explicit override, then the PSWebServerName header, then the container's
     * server name. A header value found here is stored as the override, so later calls return it
     * directly.
     */
    public String getServerName() {
        if (this.m_strServerName != null) {
            return this.m_strServerName;
        }
        this.m_strServerName = this.m_httpRequest.getHeader("PSWebServerName");
        if (this.m_strServerName != null) {
            return this.m_strServerName;
        }

        return this.m_httpRequest.getServerName();
    }

    public int getServerPort() {
        if (this.m_nPort != -1) {
            return this.m_nPort;
        }

        return this.m_httpRequest.getServerPort();
    }

    /**
     * The charset is chosen from the cookie in the constructor; a copy made with the copying
     * constructor reports UTF-8.
     */
    public String getCharset() {
        return this.m_charSet;
    }

    /**
     * The name is lower-cased, so setting the same header with a different case replaces the
     * earlier value. An existing array snapshot is rebuilt at once so that index-based readers see
     * the new entry.
     */
    public void setHeader(String name, String value) {
        this.headers_out.put(name.toLowerCase(), value);

        if ((this.header_values != null) || (this.header_keys != null)) {
            this.header_values = null;
            this.header_keys = null;
            parseExtraHeader();
        }
    }

    /**
     * Fills the parallel key and value arrays in Hashtable enumeration order, so an index is
     * stable only until the next setHeader. With no extra headers both arrays have length zero.
     */
    private void parseExtraHeader() {
        if ((this.header_values != null) && (this.header_keys != null)) {
            return;
        }

        Enumeration eNames = this.headers_out.keys();
        int size = this.headers_out.size();
        int i;

        this.header_values = new String[size];
        this.header_keys = new String[size];
        i = 0;

        while (eNames.hasMoreElements()) {
            String name = (String) eNames.nextElement();

            this.header_keys[i] = name;
            this.header_values[i] = (String) this.headers_out.get(name.toLowerCase());
            i++;
        }

        return;
    }

    /**
     * Builds the snapshot first, so the count matches the length of both arrays.
     */
    public int extraHeaderCount() {
        parseExtraHeader();

        return ((this.header_values != null) && (this.header_keys != null)) ? this.headers_out.size() : 0;
    }

    /**
     * An index at or past the end returns null instead of throwing.
     */
    public String getExtraHeaderName(int i) {
        parseExtraHeader();

        if (i >= this.header_keys.length) {
            return null;
        }

        return this.header_keys[i];
    }

    public String getExtraHeader(int i) {
        parseExtraHeader();

        if (i >= this.header_values.length) {
            return null;
        }

        return this.header_values[i];
    }

    /**
     * Scans the snapshot with a case-insensitive match and returns null when nothing matches or no
     * extra headers exist.
     */
    public String getExtraHeader(String name) {
        String aHeaderName;

        parseExtraHeader();

        int nNames = this.extraHeaderCount();

        if (nNames > 0) {
            for (int i = 0; i < nNames; i++) {
                aHeaderName = this.getExtraHeaderName(i);

                if (name.equalsIgnoreCase(aHeaderName)) {
                    return this.getExtraHeader(i);
                }
            }

            return null;
        } else {
            return null;
        }
    }

    // performance test page timers

    public boolean isPerfTestPage() {
        return this.m_isPerfTestPage;
    }

    public Date get_B1Timer() {
        return this.m_ptp_B1Timer;
    }

    public Date get_B2Timer() {
        return this.m_ptp_B2Timer;
    }

    public String get_StrC1Timer() {
        return this.m_ptp_StrC1Timer;
    }

    public String get_StrC2Timer() {
        return this.m_ptp_StrC2Timer;
    }

    public void set_PerfTestPage(boolean bValue) {
        this.m_isPerfTestPage = bValue;
    }

    public void set_B1Timer(Date aB1Timestamp) {
        this.m_ptp_B1Timer = aB1Timestamp;
    }

    public void set_B2Timer(Date aB2Timestamp) {
        this.m_ptp_B2Timer = aB2Timestamp;
    }

    public void set_StrC1Timer(String aStrC1Timestamp) {
        this.m_ptp_StrC1Timer = aStrC1Timestamp;
    }

    public void set_StrC2Timer(String aStrC2Timestamp) {
        this.m_ptp_StrC2Timer = aStrC2Timestamp;
    }

    /**
     * Writes to the wrapped request, so the attribute is visible to anything else holding that
     * request, and getAttribute reads it back from the same place.
     */
    public void setAttribute(String key, Object value){
        this.m_httpRequest.setAttribute(key, value);
    }
}
