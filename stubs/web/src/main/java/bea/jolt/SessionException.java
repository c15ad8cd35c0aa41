// Stand-in for the Jolt client library (bea.jolt): a session could not be opened or was lost.
package bea.jolt;

public class SessionException extends JoltException
{
	public SessionException(int errno, String msg)
	{
		super(errno, msg);
	}
}
