package psft.pt8.adapter;

/**
 * The response as the page services fill it, independent of the servlet API.
 */
public interface IPSResponseAdapter {
    public void setContentType(String type);

    public void setHeader(String name, String value);

    /**
     * @return the value last set for the header, or null
     */
    public String getHeader(String name);

    public IPSWriteCookieAdapter createCookie(String name);

    /**
     * Adds a cookie made by createCookie of this response.
     */
    public void addCookie(IPSWriteCookieAdapter cookie);
}
