package psft.pt8.joa;

/**
 * Raised when a name given to a late-bound call matches no method or property of the object.
 */
public class JOAUnknownMethodException extends JOAException
{
	public JOAUnknownMethodException(String sMsg)
	{
		super(sMsg);
	}
}
