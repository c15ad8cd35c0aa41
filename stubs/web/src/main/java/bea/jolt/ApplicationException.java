// Stand-in for the Jolt client library (bea.jolt): the service ran and failed; carries the
// application return code and the remote service holding the reply fields.
package bea.jolt;

public class ApplicationException extends RuntimeException
{
	private final int code;
	private final Object object;

	public ApplicationException(int code, String msg, Object object)
	{
		super(msg);
		this.code = code;
		this.object = object;
	}

	public int getApplicationCode()
	{
		return code;
	}

	public Object getObject()
	{
		return object;
	}

	public String toString()
	{
		return getClass().getName() + ": " + getMessage() + " (application code " + code + ")";
	}
}
