package psft.pt8.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writer for generated JavaScript files: characters outside 7-bit ASCII are written as \\uXXXX
 * escapes, so the script reads the same whatever charset the browser assumes for it.
 */
public class PSJavaScriptWriter extends OutputStreamWriter
{
	public PSJavaScriptWriter(OutputStream out, String enc) throws UnsupportedEncodingException
	{
		super(out, enc);
	}

	public void write(int c) throws IOException
	{
		if (c < 0x80)
			super.write(c);
		else
			super.write(String.format("\\u%04x", c & 0xffff));
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		for (int i = off; i < off + len; i++)
			write(cbuf[i]);
	}

	public void write(String str, int off, int len) throws IOException
	{
		for (int i = off; i < off + len; i++)
			write(str.charAt(i));
	}
}
