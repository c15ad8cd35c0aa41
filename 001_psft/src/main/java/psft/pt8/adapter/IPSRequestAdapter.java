package psft.pt8.adapter;

import java.util.Enumeration;

/**
 * The browser request as the page services see it, independent of the servlet API.
 */
public interface IPSRequestAdapter {
    public String getMethod();

    /**
     * @return the absolute URL of the request without its query string, with the server name and
     *         port the browser used
     */
    public String getFullURI();

    public String getQueryString();

    public String getPathInfo();

    public String getPortalURI();

    public String getRemoteAddr();

    public String getServerName();

    public int getServerPort();

    public String[] getParameterValues(String name);

    public Enumeration getParameterNames();

    public String getHeader(String name);

    public Enumeration getHeaderNames();

    /**
     * Headers set on the request by the web server (not sent by the browser).
     */
    public int extraHeaderCount();

    public String getExtraHeaderName(int i);

    public String getExtraHeader(int i);

    /**
     * @return the request's cookies, as IPSReadCookieAdapter objects
     */
    public Enumeration getCookies();
}
