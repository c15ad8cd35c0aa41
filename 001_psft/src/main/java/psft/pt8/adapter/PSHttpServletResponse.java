/*
 * Wraps the container's HttpServletResponse, passing most calls straight through but holding
 * cookies in a name-keyed table until output begins. Before sendError, sendRedirect,
 * getOutputStream, getWriter or flushBuffer reach the delegate, the held cookies are added to it.
 * If session properties and property names were set and none of those names has a value, an
 * expiring session cookie is added as well. The setters for session properties, property names,
 * cookie domain and session cookie name therefore only take effect if called before any of those
 * methods. Per-thread reusable byte buffers are also handed out when the psft.ThreadLocals system
 * property is set.
 */
package psft.pt8.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import psft.pt8.gen.BuildConstants;

/**
  * This class is a wrapper around whatever the application server supplies to
  * the servlet as the HttpServletResponse.
  */

public class PSHttpServletResponse implements HttpServletResponse, BuildConstants, java.io.Serializable {
    /**
     * The container's response; every header, status and body call ends up here.
     */
    transient HttpServletResponse delegate = null;
    /**
     * Cookies keyed by name; they reach the delegate only in commitCookies.
     */
    transient Hashtable cookies = new Hashtable();
    /**
     * Read only by commitCookies to decide whether to add a deletion cookie for the session.
     */
    private transient java.util.Properties sessionProperties = null;
    private transient String[] propertyNames = null;
    private transient String sessionCookieName = null;
    private transient String cookieDomain = null;

    public PSHttpServletResponse(HttpServletResponse delegate) {
        this.delegate = delegate;
    }

    public void setSessionProperties(Properties properties) {
        this.sessionProperties = properties;
    }

    public void setPropertyNames(String[] names) {
        this.propertyNames = names;
    }

    public void setCookieDomain(String name) {
        cookieDomain = name;
    }

    public void setSessionCookieName(String name) {
        sessionCookieName = name;
    }

    /**
     * Works only when the container response passed to the constructor is a
     * PIAPerfMonResponseWrapper; any other type throws ClassCastException here.
     */
    public PIAPerfMonResponseWrapper getPerfMonResponse() {
        return (PIAPerfMonResponseWrapper) delegate;
    }

    public int getCookieCount() {
        return cookies.size();
    }

    /**
     * Cookies are headers and must reach the delegate before status or body are written. That is
     * why sendError, sendRedirect, getOutputStream, getWriter and flushBuffer call this first. The
     * table is not cleared, so each commit adds every held cookie again.
     */
    private void commitCookies() {
        // commit cookies
        Enumeration cookieEnum = cookies.elements();
        while (cookieEnum.hasMoreElements()) {
            delegate.addCookie((Cookie) cookieEnum.nextElement());
        }
        // The loop stops at the first name that has a value, so reaching the end means none did.
        // With names {"a","b"} and only "b" set it stops at i=1 and nothing is deleted; an empty
        // names array leaves i=0=length, so bDelete is true.
        boolean bDelete = false;
        if (sessionProperties != null && propertyNames != null) {
            int i;
            for (i = 0; i < propertyNames.length; i++) {
                if (sessionProperties.getProperty(propertyNames[i]) != null)
                    break;
            }
            if (i == propertyNames.length)
                bDelete = true;
        }
        // Delete the session cookie when none of the named properties is set
        if (bDelete && sessionCookieName != null) {
            // Max age 0 makes the browser discard the cookie at once; path "/" and the optional
            // domain must match the stored session cookie for it to be removed.
            Cookie deleteCookie = new Cookie(sessionCookieName, "");
            deleteCookie.setPath("/");
            deleteCookie.setMaxAge(0);
            if (cookieDomain != null)
                deleteCookie.setDomain(cookieDomain);
            delegate.addCookie(deleteCookie);
        }
    }

    public Cookie getCookie(String name) {
        Cookie retCookie = (Cookie) cookies.get(name);
        return retCookie;
    }

    public String getCookieDump() {
        // Produces "name=value; " per held cookie, in Hashtable enumeration order rather than
        // insertion order.
        StringBuffer msg = new StringBuffer(4096);
        Enumeration cookieEnum = cookies.elements();
        while (cookieEnum.hasMoreElements()) {
            Cookie cookie = (Cookie) cookieEnum.nextElement();
            msg.append(cookie.getName()).append("=").append(cookie.getValue()).append("; ");
        }
        return msg.toString();
    }

    /**
      * Stores the cookie until the response is committed, replacing any
      * earlier cookie with the same name.
      */
    public void addCookie(Cookie cookie) {
        String cookieName = cookie.getName();
        // The replaced cookie returned by put is not used; only the latest cookie per name is
        // committed.
        Cookie oldCookie = (Cookie) cookies.put(cookieName, cookie);
    }

    public boolean containsHeader(String name) {
        return delegate.containsHeader(name);
    }

    public void setStatus(int sc, String sm) {
        delegate.setStatus(sc, sm);
    }

    public void setStatus(int sc) {
        delegate.setStatus(sc);
    }

    public void setHeader(String name, String value) {
        delegate.setHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
        delegate.setIntHeader(name, value);
    }

    public void setDateHeader(String name, long date) {
        delegate.setDateHeader(name, date);
    }

    public void sendError(int sc, String msg) throws IOException {
        commitCookies();
        delegate.sendError(sc, msg);
    }

    public void sendError(int sc) throws IOException {
        commitCookies();
        delegate.sendError(sc);
    }

    public void sendRedirect(String location) throws IOException {
        commitCookies();
        delegate.sendRedirect(location);
    }

    public String encodeUrl(String url) {
        return delegate.encodeUrl(url);
    }

    public String encodeRedirectUrl(String url) {
        return delegate.encodeRedirectUrl(url);
    }

    public String getCharacterEncoding() {
        return delegate.getCharacterEncoding();
    }

    public ServletOutputStream getOutputStream() throws IOException {
        commitCookies();
        return delegate.getOutputStream();
    }

    public PrintWriter getWriter() throws IOException {
        commitCookies();
        return delegate.getWriter();
    }

    public void flushBuffer() throws IOException {
        commitCookies();
        delegate.flushBuffer();
    }

    public int getBufferSize() {
        return delegate.getBufferSize();
    }

    public void setBufferSize(int size) {
        delegate.setBufferSize(size);
    }

    public Locale getLocale() {
        return delegate.getLocale();
    }

    public void setLocale(Locale locale) {
        delegate.setLocale(locale);
    }

    public boolean isCommitted() {
        return delegate.isCommitted();
    }

    /**
     * Clears only the delegate; cookies held in the table stay and are still committed later.
     */
    public void reset() {
        delegate.reset();
    }

    public void setContentLength(int len) {
        delegate.setContentLength(len);
    }

    public void setContentType(String typeStr) {
        delegate.setContentType(typeStr);
    }

    public void addDateHeader(String name, long dt) {
        delegate.addDateHeader(name, dt);
    }

    public void addHeader(String name, String value) {
        delegate.addHeader(name, value);
    }

    public void addIntHeader(String name, int value) {
        delegate.addIntHeader(name, value);
    }

    public String encodeRedirectURL(String url) {
        return delegate.encodeRedirectURL(url);
    }

    public String encodeURL(String url) {
        return delegate.encodeURL(url);
    }
    public void resetBuffer() {
        delegate.resetBuffer();
    }

    /**
     * Static, so the buffer is shared by every instance used on the same thread.
     */
    private static ThreadLocal tlByteStream = new ThreadLocal();

    public ByteArrayOutputStream getTLByteStream() {
        // Without the property, each call gets a fresh 4 KB buffer and nothing is kept per thread.
        if (System.getProperty("psft.ThreadLocals") == null) {
            return new ByteArrayOutputStream(4096);
        }
        Object o = tlByteStream.get();
        if (o == null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(16 * 1024);
            tlByteStream.set(baos);
            return baos;
        } else {
            ByteArrayOutputStream baos = (ByteArrayOutputStream) o;
            // Empties the buffer but keeps its grown capacity; an earlier caller on this thread
            // that still holds the reference sees it emptied.
            baos.reset();       // not knowing who last used it...
            return baos;
        }
    }

    private static ThreadLocal tlAuxStream = new ThreadLocal();

    /**
     * Same pattern as getTLByteStream with larger buffers: 16 KB when not thread-local, 64 KB for
     * the first per-thread buffer.
     */
    public ByteArrayOutputStream getTLAuxStream() {
        if (System.getProperty("psft.ThreadLocals") == null) {
            return new ByteArrayOutputStream(16 * 1024);
        }
        Object o = tlAuxStream.get();
        if (o == null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(64 * 1024);
            tlAuxStream.set(baos);
            return baos;
        } else {
            ByteArrayOutputStream baos = (ByteArrayOutputStream) o;
            baos.reset();       // not knowing who last used it...
            return baos;
        }
    }

    public void sendPSError(String errormsg) throws IOException {
        // The content type must be set before getWriter so the UTF-8 charset applies to the
        // writer; getWriter also commits the held cookies.
        setContentType("text/html; charset=UTF-8");
        PrintWriter pw = getWriter();
        pw.println(errormsg);
        pw.flush();
        pw.close();
    }
}
