/*
 * Reads a buffer laid out as a header followed by length-prefixed records, with subclasses parsing
 * and skipping the header. The constructor calls initHdr at once, so the position then sits just
 * past the header. getFirstStream rewinds and skips the header again, while getNextStream carries
 * on from where the last search stopped. A search walks the records until one has type 'S' and, if
 * an id is given, a matching name, and returns a ReadStream over that whole record.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.PSByteArrayInputStream;
import psft.pt8.io.PSDataInputStream;

// base class for stream readers
public abstract class ReadBase
{
	protected PSByteArrayInputStream m_bin;
	protected PSDataInputStream m_din;
	protected int m_nLen;
	protected byte m_cType;
	/**
	 * Stays at this marker unless a subclass header replaces it; any other value makes getStream
	 * call the buffer's swap methods before reading each record's length and UTF length.
	 */
	protected int byteOrder=0x01020304;

	public ReadBase(PSByteArrayInputStream buf) throws IOException
	{
		m_nLen=0;
		m_bin=buf;
		m_din=new PSDataInputStream(m_bin);
		initHdr();
	}
	protected abstract void initHdr() throws IOException;
    protected abstract void skipHdr() throws IOException;
    // reverse the byte order of an int
    protected int convInt(int intIn)
    {
        // Moves each byte to the mirrored position; the four masked parts don't overlap, so adding
        // them equals OR-ing them, e.g. 0x11223344 becomes 0x44332211.
        int[] ints=new int[4];
        ints[0]=(intIn & ~0xFFFFFF)>>>24;
        ints[1]=(intIn & 0x00FF0000)>>>8;
        ints[2]=(intIn & 0x0000FF00)<<8;
        ints[3]=(intIn & 0x000000FF)<<24;
	int ret=ints[0]+ints[1]+ints[2]+ints[3];
        return(ret);
    }
    public boolean isJavaOrder()
    {
        return(byteOrder==0x01020304);
    }
    
    
	private ReadStream
    getStream(String id) throws IOException
	{
		int hdr_len;
		int len;
		while(true) {
            if(byteOrder!=0x01020304){
                m_bin.swapInt();
                len=m_din.readInt();
                m_bin.swapUnsignedShort();
            }
            else{
                len=m_din.readInt();
            }
			String stmp=m_din.readUTF();
			hdr_len=stmp.length();
			byte cType = (byte)stmp.charAt(0);
			String cName = stmp.substring(1);
			if ((byte)'S' == cType) {
				if (id == null) {
					// Rewinds over the header just read (4 for the length, 2 for the UTF length,
					// one per character) so the ReadStream sees the record from its start; with
					// "Sabc" that is 4+4+1+1 = 10.
					m_bin.jumpBack(4+hdr_len+1+1);
					break;
				}
				else if (0 == id.compareTo(cName)) {
					m_bin.jumpBack(4+hdr_len+1+1);
					break;
				}
			}
			// else skip this stream
			len -= (4+hdr_len+1+1);
			// Skips only the rest of the record, e.g. length 30 with header "Sx" skips 30-8 = 22
			// bytes.
			m_bin.skip(len);
		}
		ReadStream rf = new ReadStream(m_bin.getSubStream(len));
		// Moves past the returned record so getNextStream starts at the following one.
		m_bin.skip(len);
		return rf;
	}

	public ReadStream getFirstStream(String id) throws IOException
	{
		this.m_bin.reset();
		skipHdr();
		return getStream(id);
	}

	// get any stream
	public ReadStream getFirstStream() throws IOException
	{
		this.m_bin.reset();
		skipHdr();
		return getStream(null);
	}

	// from the last stream
	public ReadStream getNextStream(String id) throws IOException
	{
		return getStream(id);
	}

	public ReadStream getNextStream() throws IOException
	{
		return getStream(null);
	}


    public PSByteArrayInputStream toByteStream() throws IOException
    {
        m_bin.reset();
        skipHdr();
        return(new PSByteArrayInputStream(m_bin));
    }
}
