package psft.pt8.net;

/**
 * Supplies the connect blob sent with the sign-on request (e.g. the browser's certificate or a
 * token from an outside authentication).
 */
public interface ExternalConnectInfo
{
	byte[] getTuxedoConnectInfo(LoginInfo li);
}
