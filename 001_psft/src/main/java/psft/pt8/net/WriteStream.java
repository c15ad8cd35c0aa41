/*
 * Starts a data stream whose header is its length and the UTF id 'S' plus the given id, the record
 * type that ReadBase.getStream searches for.
 */
package psft.pt8.net;

import java.io.IOException;

public class WriteStream extends WriteBase
{
	String m_sId;

	public WriteStream(WriteBaseFrame parent, int size) throws IOException
	{
		super(parent, size);
		m_sId = "S";
		this.initHdr();
	}
	public WriteStream(WriteBaseFrame parent, String id, int size) throws IOException
	{
		super(parent, size);
		id = null == id ? "" : id;
		m_sId = 'S'+id;
		this.initHdr();
	}
	private void initHdr() throws IOException
	{
		// With no id this is 4+1+2 = 7.
		m_nLen = 4+m_sId.length()+2; // 4 = size of int, 2 = size in bytes of UTF length
		m_dout.writeInt(m_nLen);
		m_dout.writeUTF(m_sId);
	}
	public void commitToParent() throws IOException
	{
		super.commitToParent(0);
	}
}
