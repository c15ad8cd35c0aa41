/*
 * Starts a frame whose header is its length and the UTF string 'F' plus the class name, with a
 * null name treated as empty.
 */
package psft.pt8.net;

import java.io.IOException;

public class WriteFrame extends WriteBaseFrame
{
	String m_className;

	public WriteFrame(WriteBaseFrame parent, String cName, int size) throws IOException
	{
		super(parent, size);
		cName = null == cName ? "" : cName;
		m_className = 'F'+cName;
		this.inithdr();
	}

	private void inithdr() throws IOException
	{
		// E.g. name "Abc" gives "FAbc" and 4+4+2 = 10 bytes.
		m_nLen = 4+m_className.length()+2; // 4 = size of int, 2 = size in bytes of UTF length
		m_dout.writeInt(m_nLen);
		m_dout.writeUTF(m_className);
	}

	public void commitToParent() throws IOException
	{
		super.commitToParent(0);
	}
}
