package psft.pt8.adapter;

import java.util.Hashtable;

import javax.servlet.http.Cookie;

/**
 * The response adapter over a PSHttpServletResponse. Headers set through it are also kept here,
 * so getHeader() can read them back (the servlet response cannot).
 */
public class CPSHttpResponse implements IPSResponseAdapter {
    private PSHttpServletResponse m_response;
    // lowercased name -> value
    private Hashtable m_headers = new Hashtable();

    public CPSHttpResponse(PSHttpServletResponse response) {
        m_response = response;
    }

    public void setContentType(String type) {
        m_response.setContentType(type);
    }

    public void setHeader(String name, String value) {
        m_response.setHeader(name, value);
        if (value == null)
            m_headers.remove(name.toLowerCase());
        else
            m_headers.put(name.toLowerCase(), value);
    }

    public String getHeader(String name) {
        return (name == null) ? null : (String) m_headers.get(name.toLowerCase());
    }

    public IPSWriteCookieAdapter createCookie(String name) {
        return new CPSHttpCookie(new Cookie(name, ""));
    }

    public void addCookie(IPSWriteCookieAdapter cookie) {
        m_response.addCookie(((CPSHttpCookie) cookie).getCookie());
    }
}
