package psft.pt8.definitions;

import java.io.Serializable;
import java.util.Locale;

/**
 * Generic formatting parameters of a user's locale: the locale itself and the separators and
 * signs used when numbers, currency, dates and times are shown to that user.
 */
public class GenParms implements Serializable
{
	private Locale m_locale = Locale.getDefault();
	private String m_decimalSep = ".";
	private String m_thousandSep = ",";
	private String m_currencySign = "$";
	private String m_dateSep = "/";
	private String m_timeSep = ":";

	public void setLocaleObj(Locale loc)
	{
		if (loc != null)
			m_locale = loc;
	}

	public Locale getLocaleObj()
	{
		return m_locale;
	}

	void setSeparators(String decimalSep, String thousandSep, String currencySign, String dateSep, String timeSep)
	{
		m_decimalSep = decimalSep;
		m_thousandSep = thousandSep;
		m_currencySign = currencySign;
		m_dateSep = dateSep;
		m_timeSep = timeSep;
	}

	public String getDecimalSeparator() { return m_decimalSep; }
	public String getThousandSeparator() { return m_thousandSep; }
	public String getCurrencySign() { return m_currencySign; }
	public String getDateSeparator() { return m_dateSep; }
	public String getTimeSeparator() { return m_timeSep; }
}
