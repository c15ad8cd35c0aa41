package psft.pt8.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInputStream that also reads the strings of the application server buffers.
 * A string is an int count of UTF-16 chars followed by the chars, both in Java (big-endian) order;
 * the "Special" forms read the same layout written in the other (little-endian) order.
 */
public class PSDataInputStream extends DataInputStream
{
	public PSDataInputStream(InputStream in)
	{
		super(in);
	}

	public String readUCS2() throws IOException
	{
		return readUCS2(this);
	}

	public String readUCS2Special() throws IOException
	{
		return readUCS2Special(this);
	}

	// reads a string from in (the caller passes this stream or one over the same data)
	public String readUCS2(DataInputStream in) throws IOException
	{
		int n = in.readInt();
		return readChars(in, n, false);
	}

	public String readUCS2Special(DataInputStream in) throws IOException
	{
		int n = Integer.reverseBytes(in.readInt());
		return readChars(in, n, true);
	}

	private static String readChars(DataInputStream in, int n, boolean swapped) throws IOException
	{
		if (n < 0)
			throw new IOException("invalid string length " + n);
		if (n * 2L > Math.max(in.available(), 0))
			throw new EOFException("string length " + n + " exceeds remaining data");
		char[] c = new char[n];
		for (int i = 0; i < n; i++) {
			char ch = in.readChar();
			c[i] = swapped ? Character.reverseBytes(ch) : ch;
		}
		return new String(c);
	}
}
