package psft.pt8.adapter;

/**
 * A cookie of the request.
 */
public interface IPSReadCookieAdapter {
    public String getName();

    public String getValue();
}
