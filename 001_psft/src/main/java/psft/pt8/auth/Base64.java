package psft.pt8.auth;

import java.io.IOException;

/**
 * Decodes the base64 text of an auth token cookie (PS_TOKEN) back to the bytes of its frame.
 */
public class Base64
{
	/**
	 * Blanks and line breaks inside the value are skipped. Any other character outside the base64
	 * alphabet, or a length or padding that does not fit, refuses the value with an IOException.
	 */
	public static byte[] decode(String value) throws IOException
	{
		if (value == null)
		{
			throw new IOException("Base64: no value to decode");
		}

		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (!Character.isWhitespace(c))
			{
				buf.append(c);
			}
		}

		try
		{
			return java.util.Base64.getDecoder().decode(buf.toString());
		}
		catch (IllegalArgumentException x)
		{
			throw new IOException("Base64: invalid value, " + x.getMessage());
		}
	}
}
