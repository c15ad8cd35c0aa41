// Stand-in application server (stands in for the real application server domain): reader of the
// request buffer the web server sends (layout in BufWriter). Finds top-level streams by name and
// reads their fields in order; running past the end of a stream raises EOFException.
package appserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BufReader
{
	private final byte[] buf;
	private final List<Item> items = new ArrayList<>();
	private final int rc;

	public BufReader(byte[] buf) throws IOException
	{
		this.buf = buf;
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(buf));
		int total = d.readInt();
		if (d.readInt() != 0x01020304)
			throw new IOException("unsupported byte order");
		d.readInt();
		d.readInt();
		rc = d.readInt();
		int pos = 20;
		while (pos < Math.min(total, buf.length)) {
			DataInputStream h = new DataInputStream(new ByteArrayInputStream(buf, pos, buf.length - pos));
			int len = h.readInt();
			String hdr = h.readUTF();
			int hdrLen = 4 + 2 + hdr.length();
			if (len < hdrLen || pos + len > buf.length)
				throw new IOException("bad item length " + len + " at " + pos);
			items.add(new Item(hdr.charAt(0), hdr.substring(1), buf, pos + hdrLen, len - hdrLen));
			pos += len;
		}
	}

	public int returnCode() { return rc; }

	public byte[] bytes() { return buf; }

	/** first top-level stream of that name, read from its start, or null */
	public Item stream(String name)
	{
		for (Item i : items)
			if (i.type == 'S' && i.name.equals(name))
				return new Item(i.type, i.name, buf, i.off, i.len);
		return null;
	}

	/** the items of the first top-level frame of that name, read as a buffer of their own, or null */
	public BufReader frame(String name) throws IOException
	{
		for (Item i : items)
			if (i.type == 'F' && i.name.equals(name)) {
				byte[] b = new byte[20 + i.len];
				System.arraycopy(buf, 0, b, 0, 20);
				System.arraycopy(buf, i.off, b, 20, i.len);
				b[0] = (byte) (b.length >>> 24);
				b[1] = (byte) (b.length >>> 16);
				b[2] = (byte) (b.length >>> 8);
				b[3] = (byte) b.length;
				return new BufReader(b);
			}
		return null;
	}

	/** Fields of one stream, read in order. */
	public static class Item
	{
		public final char type;
		public final String name;
		private final int off, len;
		private final DataInputStream in;

		Item(char type, String name, byte[] buf, int off, int len)
		{
			this.type = type;
			this.name = name;
			this.off = off;
			this.len = len;
			this.in = new DataInputStream(new ByteArrayInputStream(buf, off, len));
		}

		public int getInt() throws IOException
		{
			int n = in.readUnsignedByte();
			return n == 0xFF ? in.readInt() : n;
		}

		public boolean getBoolean() throws IOException { return (in.readByte() & 1) == 1; }

		public short getShort() throws IOException { return in.readShort(); }

		public String getString() throws IOException
		{
			int n = in.readInt();
			if (n < 0 || n * 2 > in.available())
				throw new EOFException("string length " + n);
			char[] c = new char[n];
			for (int i = 0; i < n; i++)
				c[i] = in.readChar();
			return new String(c);
		}

		public byte[] getBin() throws IOException
		{
			int n = getInt();
			if (n < 0 || n > in.available())
				throw new EOFException("bin length " + n);
			byte[] b = new byte[n];
			in.readFully(b);
			return b;
		}
	}
}
