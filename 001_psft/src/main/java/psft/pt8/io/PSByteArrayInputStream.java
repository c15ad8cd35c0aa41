package psft.pt8.io;

import java.io.InputStream;

/**
 * Byte array input stream over a window of a shared array. reset() goes back to the start of the
 * window, sub streams share the array, and the header readers can step back or swap ints in place.
 */
public class PSByteArrayInputStream extends InputStream implements FragmentHandler, Cloneable
{
	protected byte[] buf;
	protected int start;	// start of this window
	protected int pos;		// next byte to read
	protected int count;	// end of this window (exclusive)

	public PSByteArrayInputStream(byte[] buf)
	{
		this(buf, 0, buf.length);
	}

	public PSByteArrayInputStream(byte[] buf, int offset, int length)
	{
		this.buf = buf;
		this.start = offset;
		this.pos = offset;
		this.count = Math.min(offset + length, buf.length);
	}

	// the rest of in, from its current position
	public PSByteArrayInputStream(PSByteArrayInputStream in)
	{
		this(in.buf, in.pos, in.count - in.pos);
	}

	public synchronized int read()
	{
		return (pos < count) ? (buf[pos++] & 0xff) : -1;
	}

	public synchronized int read(byte[] b, int off, int len)
	{
		if (pos >= count)
			return (len == 0) ? 0 : -1;
		if (len > count - pos)
			len = count - pos;
		if (len <= 0)
			return 0;
		System.arraycopy(buf, pos, b, off, len);
		pos += len;
		return len;
	}

	public synchronized long skip(long n)
	{
		if (n > count - pos)
			n = count - pos;
		if (n < 0)
			return 0;
		pos += (int) n;
		return n;
	}

	public synchronized int available()
	{
		return count - pos;
	}

	public boolean markSupported()
	{
		return false;
	}

	// back to the start of this window
	public synchronized void reset()
	{
		pos = start;
	}

	public synchronized void jumpBack(int n)
	{
		pos = Math.max(start, pos - n);
	}

	// a window of len bytes from the current position; this stream does not move
	public synchronized PSByteArrayInputStream getSubStream(int len)
	{
		if (len > count - pos)
			len = count - pos;
		return new PSByteArrayInputStream(buf, pos, Math.max(len, 0));
	}

	// reverse the next 4 bytes in place (other byte order), position unchanged
	public synchronized void swapInt()
	{
		if (pos + 4 <= count) {
			byte b = buf[pos]; buf[pos] = buf[pos + 3]; buf[pos + 3] = b;
			b = buf[pos + 1]; buf[pos + 1] = buf[pos + 2]; buf[pos + 2] = b;
		}
	}

	// reverse the next 2 bytes in place, position unchanged
	public synchronized void swapUnsignedShort()
	{
		if (pos + 2 <= count) {
			byte b = buf[pos]; buf[pos] = buf[pos + 1]; buf[pos + 1] = b;
		}
	}

	public int copyToSize()
	{
		return count - pos;
	}

	public void copyTo(byte[] dest, int offset)
	{
		System.arraycopy(buf, pos, dest, offset, count - pos);
	}

	public Object clone()
	{
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public String toString()
	{
		return new String(buf, pos, count - pos, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
