package psft.pt8.gen;

/**
 * Tells the caller that the request was resubmitted and its response already written.
 */
public class PsftResubmitException extends Exception
{
	public PsftResubmitException()
	{
		super("Request resubmitted; response already written");
	}
}
