package psft.pt8.net;

import java.io.IOException;

/**
 * The request buffer sent to the application server: the 20-byte header (total length, byte
 * order, client type and codepage, version, return code) followed by the committed streams and
 * frames. commit() fills in the total length.
 */
public class SendBuf extends WriteBaseFrame implements ND
{
	public SendBuf(int size)
	{
		super(null, size < NETBUF_HDR_LEN ? NETBUF_HDR_LEN : size);
		try {
			m_dout.writeInt(0);	// total length, set by commit
			m_dout.writeInt(BYTE_ORDER);
			m_dout.writeInt(CLNT_TYPE_AND_CODEPAGE);
			m_dout.writeInt(CUR_VERSION);
			m_dout.writeInt(0);	// return code
		} catch (IOException e) {
			// writes to a byte array do not fail
		}
		m_nLen = NETBUF_HDR_LEN;
	}

	public void commit() throws IOException
	{
		commitToParent(BUF_LEN_POS);
	}
}
