package psft.pt8.definitions;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Builds the GenParms of a locale named "ll_CC" (language, then country, either may be empty)
 * from the JDK's locale data.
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

	public Locale getLocale()
	{
		return m_locale;
	}

	public GenParms getGenParms()
	{
		if (m_genParms == null) {
			GenParms gp = new GenParms();
			gp.setLocaleObj(m_locale);
			DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(m_locale);
			gp.setSeparators(String.valueOf(dfs.getDecimalSeparator()),
				String.valueOf(dfs.getGroupingSeparator()), dfs.getCurrencySymbol(),
				separator(DateFormat.getDateInstance(DateFormat.SHORT, m_locale), "/"),
				separator(DateFormat.getTimeInstance(DateFormat.SHORT, m_locale), ":"));
			m_genParms = gp;
		}
		return m_genParms;
	}

	// first char of the pattern that is not a letter or a quote/space, e.g. '/' of "M/d/yy"
	private static String separator(DateFormat f, String def)
	{
		if (!(f instanceof SimpleDateFormat))
			return def;
		String p = ((SimpleDateFormat) f).toPattern();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (!Character.isLetter(c) && c != '\'' && c != ' ')
				return String.valueOf(c);
		}
		return def;
	}
}
