package psft.pt8.auth;

import java.util.NoSuchElementException;

/**
 * Splits a string at one delimiter character. Empty tokens are skipped, so "a\n\nb\n" gives
 * "a" and "b"; a null string has no tokens.
 */
public class SimpleTokenizer
{
	private final String str;
	private final char delim;
	private int pos = 0;

	public SimpleTokenizer(String str, char delim)
	{
		this.str = (str == null) ? "" : str;
		this.delim = delim;
	}

	public boolean hasMoreTokens()
	{
		skipDelims();
		return pos < str.length();
	}

	public String nextToken()
	{
		skipDelims();
		if (pos >= str.length())
		{
			throw new NoSuchElementException();
		}
		int end = str.indexOf(delim, pos);
		if (end == -1)
		{
			end = str.length();
		}
		String tok = str.substring(pos, end);
		pos = end;
		return tok;
	}

	private void skipDelims()
	{
		while (pos < str.length() && str.charAt(pos) == delim)
		{
			pos++;
		}
	}
}
