package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.PSByteArrayInputStream;

public class ReadStream extends ReadBase
{
	private String m_sId;
	
	public String getId()
	{
		return(m_sId);
	}

	public ReadStream(PSByteArrayInputStream buf) throws IOException
	{
		super(buf);
	}
	
	protected void initHdr() throws IOException
	{
		// assume native order by Java or C++
		m_nLen = m_din.readInt();
		String stmp = m_din.readUTF();
		m_cType = (byte)stmp.charAt(0);
		m_sId = stmp.substring(1);
	}
	
	protected void skipHdr() throws IOException
	{
		// leave stream the way it was when child was created
	}
	
	public byte getByte() throws IOException
	{
		return(m_din.readByte());
	}
	
	public boolean getBoolean() throws IOException
	{
		return(1 == (m_din.readByte() & 1));
	}

	public short getShort() throws IOException
	{
		return(m_din.readShort());
	}

    /**
     * Reads a single byte, or 0xFF followed by a full int.
     */
	public int getInt() throws IOException
	{
		int n;
		if ((n=m_din.readUnsignedByte()) == 0xFF) {
			n=m_din.readInt();
		}
        if(n<0) n=0x0400;
		return(n);
	}

	public char getChar() throws IOException
	{
		return((char)(m_din.readByte()));
	}
	
	public String getString() throws IOException
	{
		return(m_din.readUCS2());
	}

	public String getStringSpecial() throws IOException
	{
		return(m_din.readUCS2Special());
	}

	public synchronized int getLength()
	{
		// don't count ClassName
		return m_nLen - (4+m_sId.length()+1+1);
	}

    // getBin
    public synchronized byte[] getBin() throws IOException
    {
        // first int is length
	int len = getInt();
	if (len > m_bin.available()) {
		throw new IOException("binary length " + len + " exceeds remaining data");
	}
	byte newbuf[] = new byte[len];
        if (len > 0) {
            len=m_bin.read(newbuf, 0, len);
        }
    	return(newbuf);
    }
    // getBin
    public synchronized byte[] getBin(int len)
    {
	byte newbuf[] = new byte[len];
        if (len > 0) {
        	m_bin.read(newbuf, 0, len);
        }
    	return(newbuf);
    }
    // return a stream of DATA
	public synchronized PSByteArrayInputStream getStream()
	{
		// don't count ClassName
		return(m_bin.getSubStream(getLength()));
	}
}
