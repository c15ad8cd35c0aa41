package psft.pt8.definitions;

import java.io.Serializable;
import java.util.Locale;

/**
 * Generic formatting parameters of a user's locale.
 */
public class GenParms implements Serializable
{
	private Locale m_locale = Locale.getDefault();

	public void setLocaleObj(Locale loc)
	{
		if (loc != null)
			m_locale = loc;
	}
}
