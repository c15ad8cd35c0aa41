package psft.pt8.pshttp;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of the credentials stored in configuration.properties (WebUserId, WebPassword): the
 * marker "{B64}" followed by the base64 form of the UTF-8 text. It keeps the values from being
 * read at a glance; it is not encryption.
 *
 * Run with the plain values as arguments to print their stored form.
 */
public class PSCipher
{
	static final String MARKER = "{B64}";

	/**
	 * Returns the plain text of a stored value. A value not in this encoding (no marker, or
	 * invalid base64 after it) is refused with IllegalArgumentException; the caller then keeps
	 * the value as written.
	 */
	public static String decodePassword(String value)
	{
		if (value == null || !value.startsWith(MARKER))
			throw new IllegalArgumentException("Not an encoded value");
		byte[] b = java.util.Base64.getDecoder().decode(value.substring(MARKER.length()).trim());
		return new String(b, StandardCharsets.UTF_8);
	}

	public static String encodePassword(String plain)
	{
		return MARKER + java.util.Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args)
	{
		if (args.length == 0)
		{
			System.out.println("usage: PSCipher value...");
			return;
		}
		for (int i = 0; i < args.length; i++)
			System.out.println(encodePassword(args[i]));
	}
}
