package psft.pt8.adapter;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.Cookie;

/**
 * The request adapter over a PSHttpServletRequest. Server name, port, scheme, path info and query
 * string are those of the wrapper, so reverse proxy settings and overrides apply.
 */
public class CPSHttpRequest implements IPSRequestAdapter {
    private PSHttpServletRequest m_request;
    private boolean m_bHideAuthCookie;
    private String[] m_customHeaders;
    private String m_sAuthCookieName;

    /**
     * @param request the wrapped request
     * @param bHideAuthCookie true to leave the authentication cookie out of getCookies()
     * @param customHeaders names of browser headers that are also reported as extra headers, or
     *            null
     * @param authCookieName name of the authentication cookie, e.g. "PS_TOKEN"
     */
    public CPSHttpRequest(PSHttpServletRequest request, boolean bHideAuthCookie, String[] customHeaders, String authCookieName) {
        m_request = request;
        m_bHideAuthCookie = bHideAuthCookie;
        m_customHeaders = (customHeaders == null) ? new String[0] : customHeaders;
        m_sAuthCookieName = authCookieName;
    }

    public String getMethod() {
        return m_request.getMethod();
    }

    public String getFullURI() {
        String scheme = m_request.getScheme();
        int port = m_request.getServerPort();
        StringBuffer buf = new StringBuffer().append(scheme).append("://").append(m_request.getServerName());
        // the scheme's own port is left out
        if (port > 0 && !(port == 80 && "http".equalsIgnoreCase(scheme)) && !(port == 443 && "https".equalsIgnoreCase(scheme)))
            buf.append(':').append(port);
        return buf.append(m_request.getRequestURI()).toString();
    }

    public String getQueryString() {
        return m_request.getQueryString();
    }

    public String getPathInfo() {
        return m_request.getPathInfo();
    }

    public String getPortalURI() {
        return m_request.getPortalURI();
    }

    public String getRemoteAddr() {
        return m_request.getRemoteAddr();
    }

    public String getServerName() {
        return m_request.getServerName();
    }

    public int getServerPort() {
        return m_request.getServerPort();
    }

    public String[] getParameterValues(String name) {
        return m_request.getParameterValues(name);
    }

    public Enumeration getParameterNames() {
        return m_request.getParameterNames();
    }

    public String getHeader(String name) {
        return m_request.getHeader(name);
    }

    public Enumeration getHeaderNames() {
        return m_request.getHeaderNames();
    }

    /**
     * The wrapper's extra headers, then the custom headers the browser sent.
     */
    public int extraHeaderCount() {
        return m_request.extraHeaderCount() + presentCustomHeaders().size();
    }

    public String getExtraHeaderName(int i) {
        int n = m_request.extraHeaderCount();
        if (i < n)
            return m_request.getExtraHeaderName(i);
        Vector custom = presentCustomHeaders();
        return (i - n < custom.size()) ? (String) custom.get(i - n) : null;
    }

    public String getExtraHeader(int i) {
        int n = m_request.extraHeaderCount();
        if (i < n)
            return m_request.getExtraHeader(i);
        Vector custom = presentCustomHeaders();
        return (i - n < custom.size()) ? m_request.getHeader((String) custom.get(i - n)) : null;
    }

    private Vector presentCustomHeaders() {
        Vector v = new Vector();
        for (int i = 0; i < m_customHeaders.length; i++) {
            if (m_customHeaders[i] != null && m_request.getHeader(m_customHeaders[i]) != null)
                v.add(m_customHeaders[i]);
        }
        return v;
    }

    public Enumeration getCookies() {
        Vector v = new Vector();
        Cookie[] cookies = m_request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (m_bHideAuthCookie && cookies[i].getName().equals(m_sAuthCookieName))
                continue;
            v.add(new CPSHttpCookie(cookies[i]));
        }
        return v.elements();
    }
}
