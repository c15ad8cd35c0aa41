// Stand-in application server (stands in for the real application server domain): a refused call,
// sent back to the Jolt client as a service error (errno: 6 no such service, 8 logon refused,
// 10 service failed) or an application error (code + reply buffer, e.g. with SMM.Catalog frames).
package appserver;

public class CallError extends Exception
{
	public final boolean application;
	public final int code;
	public final byte[] reply;

	private CallError(boolean application, int code, String text, byte[] reply)
	{
		super(text);
		this.application = application;
		this.code = code;
		this.reply = reply;
	}

	public static CallError service(int errno, String text)
	{
		return new CallError(false, errno, text, null);
	}

	public static CallError application(int code, String text, byte[] reply)
	{
		return new CallError(true, code, text, reply);
	}
}
