package psft.pt8.definitions;

import java.io.Serializable;
import java.util.Locale;

/**
 * Builds the GenParms of a locale named "ll_CC" (language, then country, either may be empty).
 */
public class Locale10Util implements Serializable
{
	private Locale m_locale = Locale.getDefault();
	private GenParms m_genParms = null;

	public Locale10Util()
	{
	}

	public void setLocale(String name)
	{
		String lang = name == null ? "" : name;
		String country = "";
		int us = lang.indexOf('_');
		if (us >= 0) {
			country = lang.substring(us + 1);
			lang = lang.substring(0, us);
		}
		m_locale = new Locale(lang, country);
		m_genParms = null;
	}

	public GenParms getGenParms()
	{
		if (m_genParms == null) {
			GenParms gp = new GenParms();
			gp.setLocaleObj(m_locale);
			m_genParms = gp;
		}
		return m_genParms;
	}
}
