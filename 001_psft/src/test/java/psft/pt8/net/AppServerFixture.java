package psft.pt8.net;

import appserver.AppServer;

/**
 * Starts the stand-in application server on a free port of 127.0.0.1 and signs users on to it.
 */
public class AppServerFixture
{
	public static AppServer start() throws Exception
	{
		return new AppServer().start(0);
	}

	public static String address(AppServer server)
	{
		return "//127.0.0.1:" + server.getPort();
	}

	public static NetSession signOn(AppServer server, String oprId, String pwd) throws Exception
	{
		return new NetSession(new LoginInfo(address(server), oprId, pwd, null, false), null);
	}
}
