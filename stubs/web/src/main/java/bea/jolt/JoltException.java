// Stand-in for the Jolt client library (bea.jolt): base of the Jolt errors, with the error number.
package bea.jolt;

public class JoltException extends RuntimeException
{
	protected int errno;
	protected Object object;

	public JoltException(int errno, String msg)
	{
		this(errno, msg, null);
	}

	public JoltException(int errno, String msg, Object object)
	{
		super(msg);
		this.errno = errno;
		this.object = object;
	}

	public int getErrno()
	{
		return errno;
	}

	public Object getObject()
	{
		return object;
	}

	public String toString()
	{
		return getClass().getName() + ": " + getMessage() + " (errno " + errno + ")";
	}
}
