package psft.pt8.gen;

import java.io.IOException;

/**
 * Raised when the user context sent by the application server shows an illegal change of user;
 * the caller logs the user out.
 */
public class PsftSwitchUserException extends IOException
{
	public PsftSwitchUserException(Exception cause)
	{
		super(cause.getMessage(), cause);
	}
}
