package psft.pt8.gen;

import java.io.Serializable;

/**
 * Keeps an id or password encoded in memory: the chars are mixed with a stream derived from the
 * key they were built with, and only that key gives the text back.
 */
public class EncString implements Serializable
{
	private final char[] m_enc;

	public EncString(String s, int key)
	{
		m_enc = code(s == null ? new char[0] : s.toCharArray(), key);
	}

	public String get(int key)
	{
		return new String(code(m_enc, key));
	}

	// the same operation encodes and decodes
	private static char[] code(char[] in, int key)
	{
		char[] out = new char[in.length];
		int k = key;
		for (int i = 0; i < in.length; i++) {
			k = k * 1103515245 + 12345;
			out[i] = (char) (in[i] ^ (k >>> 16));
		}
		return out;
	}
}
