// Stand-in for the Jolt client library (bea.jolt): a failed service call (errno 6 no such service,
// 8 permission/logon refused, 10 service error, 100 session lost).
package bea.jolt;

public class ServiceException extends JoltException
{
	public ServiceException(int errno, String msg)
	{
		super(errno, msg);
	}

	public ServiceException(int errno, String msg, Object object)
	{
		super(errno, msg, object);
	}
}
