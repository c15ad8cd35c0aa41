/*
 * Builds a frame in memory that child streams and frames append into as fragments, and keeps its
 * total size in m_nLen. On commit it patches that size at the given position and passes itself to
 * its own parent as a frame fragment, so frames can nest. getBuf exposes the bytes of a top-level
 * frame.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.FragmentHandler;
import psft.pt8.io.PSByteArrayOutputStream;
import psft.pt8.io.PSDataOutputStream;

/**
Write a Tuxedo ( or any client of this class) frame to be sent to App Server
this is base class for WriteFrame
*/
public class WriteBaseFrame
{
	PSByteArrayOutputStream m_bout;
	WriteBaseFrame m_parent;
	PSDataOutputStream m_dout;
	protected int m_nLen=0;

	public int getSize(){return m_nLen;}

	public WriteBaseFrame(WriteBaseFrame parent, int size)
	{
		m_bout=new PSByteArrayOutputStream(size);
		m_dout=new PSDataOutputStream(m_bout);
		m_parent=parent;
	}

	private void resetLen(int pos) throws IOException
	{
		m_bout.resetTo(pos);
		m_dout.writeInt(m_nLen);
    }
    
	protected void commitToParent(int pos) throws IOException
	{
		this.resetLen(pos);
		if (m_parent != null) {
			m_parent.appendFragment(m_bout, m_nLen, true);
		}
	}

	public void appendFragment(FragmentHandler buf, int child_len, boolean frame) throws IOException
	{
		// child_len is added as given, so it must be the child's full byte count.
		m_nLen += child_len;
		m_bout.appendFragment(buf, frame);
	}

	public byte[] getBuf()
	{
		return(m_bout.getBuf());
	}

	private void dumpbuf(byte[] buf)
	{
		for(int i=0; i<buf.length; i++) {
			System.out.print(buf[i] + "_");
		}
		System.out.println("");

	}
	public int length() {return m_nLen;}
}
