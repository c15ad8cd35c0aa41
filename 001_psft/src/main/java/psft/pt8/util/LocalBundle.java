package psft.pt8.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

import psft.pt8.gen.Constants;

/**
	Class for reading a local constants properties file.
 */
public class LocalBundle
implements Constants
{
	private Properties props;
	private URL codeBase;
	private String baseClass;

	/**
	   Load property file in the folloing order:
	   <ol>
	   <li> Try <tt>baseClass_LOCALNAME_LOcALCOUNTRY.properties</tt> if language and country are two letters
	   <li> Try <tt>baseClass_LOCALNAME.properties</tt> if language is two letters
	   <li> Use <tt>baseClass.properties</tt>.
	   </ol>

	   @param   codeBase     base URL the property files are resolved against
	   @param   baseClass    <code>className$ConstantsFile</code>
	   @param   locale       locale for the resouce file.
	 */
	public LocalBundle(URL codeBase, String baseClass, Locale locale)
	throws MissingResourceException
	{
		this.codeBase = codeBase;
		this.baseClass = baseClass;
		props = new Properties();

		String langStr = locale.getLanguage();
		String countryStr = locale.getCountry();

		InputStream istream = null;

		// Both codes must have exactly two letters. For example, en_US tries
		// "<baseClass>_en_US.properties", then "<baseClass>_en.properties", then
		// "<baseClass>.properties".
		if (langStr.length()==2 && countryStr.length()==2)
		{
			// Try to find 'baseConstantsFile_lang_country.properties'
			try
			{
				URL url = new URL(codeBase, new StringBuffer().append(baseClass)
					.append("_")
					.append(langStr)
					.append("_")
					.append(countryStr)
					.append(".properties")
					.toString());

				istream = url.openStream();
				if (istream!=null)
				{
					istream = new BufferedInputStream(istream);

					props.load(istream);
					istream.close();
					istream = null;
					// Only the first file found is loaded. Keys missing from it are not looked up
					// in the broader files.
					return;
				}
			}
			catch (IOException e)
			{
				// Any IOException, including a malformed URL or a missing file, falls through to
				// the next candidate.
				closeQuietly(istream);
				istream = null;
			}
		}

		if (langStr.length()==2)
		{
			// Try to find 'baseConstantsFile_lang.properties'
			try
			{
				URL url = new URL(codeBase, new StringBuffer().append(baseClass)
					.append("_")
					.append(langStr)
					.append(".properties")
					.toString());

				istream = url.openStream();
				if (istream!=null)
				{
					istream = new BufferedInputStream(istream);

					props.load(istream);
					istream.close();
					istream = null;
					return;
				}
			}
			catch (IOException e2)
			{
				closeQuietly(istream);
				istream = null;
			}
		}

		// Use baseClass.properties
		try
		{
			URL url = new URL(codeBase, new StringBuffer().append(baseClass)
				.append(".properties")
				.toString());

			istream = url.openStream();
			if (istream==null)
			{
				// A null stream leaves props empty, so every getString call will throw.
				return;
			}
			istream = new BufferedInputStream(istream);

			props.load(istream);
			istream.close();
			istream = null;
		}
		catch (IOException e3)
		{
			closeQuietly(istream);
			istream = null;
			// Only failure of the last candidate is fatal. It is reported as
			// MissingResourceException with an empty key.
			try
			{
				URL url = new URL(codeBase, baseClass);
				throw new MissingResourceException(
					new StringBuffer("Could not find or load local resources from ")
						.append(url.toString())
						.toString(), this.baseClass, "");
			}
			catch (MalformedURLException e)
			{
				throw new MissingResourceException(
					"Could not find or load local resources from ",
					this.baseClass, "");
			}
		}
	}

	private static void closeQuietly(InputStream in)
	{
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	/**
	   Get string for the specific keycode in the local file.
	   @param   key   keycode for the String to be retrived.
	   @return  String for the keycode
	   @exception <code>MissingResourceException</code> exception raised when
	   		    specified keycode is not existed
	 */
	public String getString(String key) throws MissingResourceException
	{
		String value = props.getProperty(key);

		// A missing key throws rather than returning null, and the key is passed on in the
		// exception.
		if (value == null)
		{
			throw new MissingResourceException(
				new StringBuffer("Could not found string for key ")
					.append(key)
					.append(" in local constants file")
					.toString(), this.baseClass, key);
		}
	    return value;
	}
}
