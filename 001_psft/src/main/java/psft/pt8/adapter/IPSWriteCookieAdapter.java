package psft.pt8.adapter;

/**
 * A cookie being set on the response.
 */
public interface IPSWriteCookieAdapter {
    public void setValue(String value);

    public void setDomain(String domain);

    public void setPath(String path);

    public void setMaxAge(int seconds);

    public void setSecure(boolean secure);
}
