/*
 * Parses a received byte array whose header is five ints: length, byte-order marker, one int read
 * and dropped, version and return code.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.PSByteArrayInputStream;

// parse incoming buffer:
public class RecvBuf extends ReadBaseFrame
{
	private int m_nVersion;
	private int m_nRC; // return code
	private String m_sClassName;
	public RecvBuf(byte[] buf) throws IOException
	{
		super(new PSByteArrayInputStream(buf));
	}

	protected void initHdr() throws IOException
	{
		m_nLen = m_din.readInt();
        this.byteOrder=m_din.readInt();
        m_din.readInt();
        m_nVersion = m_din.readInt();
		m_nRC=m_din.readInt();
        //may need to swap
        if(this.byteOrder!=0x01020304){
            this.m_nLen=convInt(m_nLen);
            this.m_nVersion=convInt(m_nVersion);
            this.m_nRC=convInt(m_nRC);
        }
	}

	protected void skipHdr() throws IOException
	{
		// 20 is the size of the five header ints.
		m_bin.skip(20);
	}

	public int getReturnCode()
	{
		return m_nRC;
	}

	public int getVersion()
	{
		return m_nVersion;
	}
}
