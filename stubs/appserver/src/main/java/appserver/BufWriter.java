// Stand-in application server (stands in for the real application server domain): writer of the
// reply buffer the web server's net classes read. Layout, big-endian: 20-byte header (int total
// length, int byte order 0x01020304, int client type/codepage, int version 700, int return code),
// then items: int item length (whole item), modified-UTF type+name ('S' stream, 'F' frame), data.
// Fields in a stream: int = 1 byte 0..254 or 0xFF + 4 bytes; bool/char 1 byte; short 2 bytes;
// bin = int length + bytes; string = 4-byte char count + UTF-16BE chars.
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BufWriter
{
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private int rc = 0;

	public BufWriter returnCode(int rc)
	{
		this.rc = rc;
		return this;
	}

	public Item stream(String name)
	{
		return new Item(this, null, 'S', name);
	}

	public Item frame(String name)
	{
		return new Item(this, null, 'F', name);
	}

	public byte[] toBytes()
	{
		try {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(all);
			d.writeInt(20 + body.size());
			d.writeInt(0x01020304);
			d.writeInt(0);
			d.writeInt(700);
			d.writeInt(rc);
			body.writeTo(all);
			return all.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A stream or frame being written; end() appends it to its parent. */
	public static class Item
	{
		private final BufWriter buf;
		private final Item parent;
		private final char type;
		private final String name;
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(data);

		Item(BufWriter buf, Item parent, char type, String name)
		{
			this.buf = buf;
			this.parent = parent;
			this.type = type;
			this.name = name;
		}

		public Item stream(String n) { return new Item(buf, this, 'S', n); }

		public Item frame(String n) { return new Item(buf, this, 'F', n); }

		public Item putInt(int n) throws IOException
		{
			if (n >= 0 && n < 0xFF)
				out.writeByte(n);
			else {
				out.writeByte(0xFF);
				out.writeInt(n);
			}
			return this;
		}

		public Item putBoolean(boolean b) throws IOException { out.writeByte(b ? 1 : 0); return this; }

		public Item putChar(char c) throws IOException { out.writeByte((byte) c); return this; }

		public Item putShort(short s) throws IOException { out.writeShort(s); return this; }

		public Item putString(String s) throws IOException
		{
			writeString(out, s);
			return this;
		}

		public Item putBin(byte[] b) throws IOException
		{
			if (b == null)
				b = new byte[0];
			putInt(b.length);
			out.write(b);
			return this;
		}

		// appends this item to its parent (frame) or to the buffer
		public void end() throws IOException
		{
			ByteArrayOutputStream item = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(item);
			String hdr = type + name;
			d.writeInt(4 + 2 + hdr.length() + data.size());
			d.writeUTF(hdr);
			data.writeTo(item);
			if (parent != null)
				item.writeTo(parent.data);
			else
				item.writeTo(buf.body);
		}
	}

	static void writeString(DataOutputStream out, String s) throws IOException
	{
		if (s == null)
			s = "";
		out.writeInt(s.length());
		out.writeChars(s);
	}
}
