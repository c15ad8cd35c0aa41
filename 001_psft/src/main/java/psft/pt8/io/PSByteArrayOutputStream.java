package psft.pt8.io;

import java.io.OutputStream;

/**
 * Growable byte buffer. The write cursor can be moved back with resetTo to patch a length that was
 * written earlier; the data written beyond it is kept.
 */
public class PSByteArrayOutputStream extends OutputStream implements FragmentHandler
{
	protected byte[] buf;
	protected int pos;		// write cursor
	protected int count;	// bytes in use (highest position written)

	public PSByteArrayOutputStream(int size)
	{
		buf = new byte[Math.max(size, 16)];
	}

	private void ensure(int need)
	{
		if (need > buf.length) {
			byte[] n = new byte[Math.max(need, buf.length * 2)];
			System.arraycopy(buf, 0, n, 0, count);
			buf = n;
		}
	}

	public synchronized void write(int b)
	{
		ensure(pos + 1);
		buf[pos++] = (byte) b;
		if (pos > count)
			count = pos;
	}

	public synchronized void write(byte[] b, int off, int len)
	{
		ensure(pos + len);
		System.arraycopy(b, off, buf, pos, len);
		pos += len;
		if (pos > count)
			count = pos;
	}

	// move the write cursor, the bytes already written stay
	public synchronized void resetTo(int position)
	{
		pos = position;
	}

	// copies the fragment at the end of this buffer; frame tells whether it is a frame or a stream,
	// both are copied the same way
	public synchronized void appendFragment(FragmentHandler fragment, boolean frame)
	{
		int len = fragment.copyToSize();
		ensure(count + len);
		fragment.copyTo(buf, count);
		count += len;
		pos = count;
	}

	public int copyToSize()
	{
		return count;
	}

	public void copyTo(byte[] dest, int offset)
	{
		System.arraycopy(buf, 0, dest, offset, count);
	}

	public int size()
	{
		return count;
	}

	// the bytes in use, exactly
	public synchronized byte[] getBuf()
	{
		byte[] b = new byte[count];
		System.arraycopy(buf, 0, b, 0, count);
		return b;
	}
}
