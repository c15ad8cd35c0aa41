package psft.pt8.adapter;

import javax.servlet.http.Cookie;

/**
 * A servlet cookie seen through the cookie adapters.
 */
public class CPSHttpCookie implements IPSReadCookieAdapter, IPSWriteCookieAdapter {
    private Cookie m_cookie;

    public CPSHttpCookie(Cookie cookie) {
        m_cookie = cookie;
    }

    public Cookie getCookie() {
        return m_cookie;
    }

    public String getName() {
        return m_cookie.getName();
    }

    public String getValue() {
        return m_cookie.getValue();
    }

    public void setValue(String value) {
        m_cookie.setValue(value);
    }

    public void setDomain(String domain) {
        m_cookie.setDomain(domain);
    }

    public void setPath(String path) {
        m_cookie.setPath(path);
    }

    public void setMaxAge(int seconds) {
        m_cookie.setMaxAge(seconds);
    }

    public void setSecure(boolean secure) {
        m_cookie.setSecure(secure);
    }
}
