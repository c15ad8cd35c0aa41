package psft.pt8.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutputStream that also writes the strings of the application server buffers: an int count
 * of UTF-16 chars, then the chars, big-endian (see PSDataInputStream.readUCS2). Each string method
 * returns the number of bytes written. A null string is written as an empty one.
 */
public class PSDataOutputStream extends DataOutputStream
{
	public PSDataOutputStream(OutputStream out)
	{
		super(out);
	}

	public int writeUCS2(String s) throws IOException
	{
		if (s == null)
			s = "";
		writeInt(s.length());
		writeChars(s);
		return 4 + 2 * s.length();
	}

	// message definition keys (message set/number keys) travel as ordinary strings
	public int writeUCS2MsgDefnKey(String s) throws IOException
	{
		return writeUCS2(s);
	}

	public int writePSChars(String s) throws IOException
	{
		return writeUCS2(s);
	}
}
