/*
 * Buffers a stream's payload in memory and counts in m_nLen every byte it writes. On commit it
 * patches that count into the header and hands the buffer to a parent frame as a non-frame
 * fragment. Subclasses write the header first, and the put methods then append values in the order
 * the reader must consume them.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.FragmentHandler;
import psft.pt8.io.PSByteArrayOutputStream;
import psft.pt8.io.PSDataOutputStream;

// a lighter weight class for putting data only - no hdr and embedded fragment key yet.
public class WriteBase
{
	PSByteArrayOutputStream m_bout;
	WriteBaseFrame m_parent;
	PSDataOutputStream m_dout;
	/**
	 * Once a subclass header is written, this counts the header bytes, every value and every
	 * appended fragment.
	 */
	protected int m_nLen=0;

	public int getSize(){return m_nLen;}

	public WriteBase(WriteBaseFrame parent, int size)
	{
		m_bout=new PSByteArrayOutputStream(size);
		m_dout=new PSDataOutputStream(m_bout);
		m_parent=parent;
	}
	public int putByte(byte b) throws IOException
	{
		m_nLen+=1;
		m_dout.writeByte(b);
		return(1);
	}
	public int putBoolean(boolean b) throws IOException
	{
		m_nLen+=1;
		m_dout.writeByte(b?1:0);
		return(1);
	}
	public int putShort(short n) throws IOException
	{
		m_nLen+=2;
		m_dout.writeShort(n);
		return(2);
	}
	public int putChar(char c) throws IOException
	{
		return(this.putByte((byte)c));
	}
	public int putDouble(double d) throws IOException
	{
		m_nLen+=8;
		m_dout.writeDouble(d);
		return(8);
	}
	public int putFloat(float f) throws IOException
	{
		m_nLen+=4;
		m_dout.writeFloat(f);
		return(4);
	}
    /**
     * Writes a single byte for 0..254, otherwise 0xFF followed by a full int.
     */
    public int putInt(int n) throws IOException
	{
		// Values 0..254 take one byte. 255 is the marker, so it and negatives take five bytes: 300
		// is written as 0xFF and then the 4-byte int, the format ReadStream.getInt reads.
		if (n < 0xFF && n>=0) {
			m_nLen += 1;
			// write byte with beyond 8 bit signed number
			m_dout.writeByte((byte) n);
			return (1);
		} else {
			m_nLen += 5;
			m_dout.writeByte(0xFF);
			m_dout.writeInt(n);
			return (5);
		}
	}
	public int putString(String s) throws IOException
	{
		int len=m_dout.writeUCS2(s);
		m_nLen+=len;
		return(len);
	}
	public int putStringMsgDefnKey(String s) throws IOException
	{
		int len=m_dout.writeUCS2MsgDefnKey(s);
		m_nLen+=len;
		return(len);
	}
	public int putStringTmp(String s) throws IOException
	{
		int len=m_dout.writePSChars(s);
		m_nLen+=len;
		return(len);
	}
    public synchronized int putBin(byte[] bin) throws IOException
    {
		int len;
		if (bin != null)
        {
	        len=bin.length;

            // The return counts only the data bytes, not the one- or five-byte prefix that putInt
            // adds to m_nLen; null is written as length 0.
            this.putInt(len);
	        m_nLen+=len;
	        m_dout.write(bin, 0, len);
        } else
        {
            len=0;
            this.putInt(0);
        }
        return(len);
    }
    public synchronized int putBin(byte[] bin, int pos, int len) throws IOException
    {
		if (bin != null && len != 0)
        {
            // Rejects a range outside bin with an IOException; the pos+len<0 test catches the sum
            // overflowing int.
            if (pos<0 || pos>bin.length || pos+len<0 || pos+len>bin.length)
                throw new IOException();
            this.putInt(len);
	        m_nLen+=len;
	        m_dout.write(bin, pos, len);
        } else
        {
            this.putInt(0);
            len=0;
        }
        return(len);
    }
    
	// after filling up this stream:
	private void resetLen(int pos) throws IOException
	{
		// Subclasses commit with position 0, where their header wrote a provisional length; the
		// int written here is the final m_nLen.
		m_bout.resetTo(pos);
		m_dout.writeInt(m_nLen);
    }

	protected void commitToParent(int pos) throws IOException
	{
		this.resetLen(pos);
		if (m_parent != null) {
			m_parent.appendFragment(m_bout, m_nLen, false);
		}
	}
	
	public void appendFragment(FragmentHandler buf, int child_len, boolean frame) throws IOException
	{
		m_nLen += child_len;
		m_bout.appendFragment(buf, frame);
	}
    
    public void appendFragment(FragmentHandler buf, boolean frame) throws IOException
	{
		// This overload takes the added length from the fragment itself instead of from the
		// caller.
		m_nLen += buf.copyToSize();
		m_bout.appendFragment(buf, frame);
	}

	private void dumpbuf(byte[] buf)
	{
		for(int i=0; i<buf.length; i++) {
			System.out.print(buf[i] + "_");
		}
		System.out.println("");

	}
}
