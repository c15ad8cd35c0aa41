package psft.pt8.net;

/**
 * Process-wide state of the application server transport: the message shown when the server
 * ends or refuses a session, and the time of the last request.
 */
public class NetUtils
{
	/**
	 * Set from the first SMM.Catalog text of a refused call, or to "no application server" when
	 * none can be reached; read (and cleared) by the sign-on pages.
	 */
	public static String authorizedTimeOutMsg = null;

	private static long lastAccessTime = 0;

	public static synchronized void setLastAccessTime()
	{
		lastAccessTime = System.currentTimeMillis();
	}
}
