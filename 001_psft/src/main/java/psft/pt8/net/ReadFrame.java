/*
 * Reads a frame header made of a length int and a UTF string holding a type character and a class
 * name, with no byte swapping.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.PSByteArrayInputStream;

public class ReadFrame extends ReadBaseFrame
{
	// other frame specific attributes
	private String m_sClassName;
	public ReadFrame(PSByteArrayInputStream buf) throws IOException
	{
		super(buf);
	}
	
	protected void initHdr() throws IOException
	{
		// assuming native order
		m_nLen = m_din.readInt();
		String stmp = m_din.readUTF();
		m_cType = (byte)stmp.charAt(0);
		m_sClassName = stmp.substring(1);
	}
	
	/**
	 * Makes the same reads as initHdr, so rewinding and skipping rebuilds the same state.
	 */
	protected void skipHdr() throws IOException
	{
		m_nLen = m_din.readInt();
		String stmp = m_din.readUTF();
		m_cType = (byte)stmp.charAt(0);
		m_sClassName = stmp.substring(1);
	}
}
