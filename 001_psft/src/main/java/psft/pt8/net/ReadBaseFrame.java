package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.PSByteArrayInputStream;

/**
 * Reader of a frame (the whole reply buffer or a nested frame): adds the search for nested
 * frames ('F' items) to the stream search of ReadBase. A name without a dot matches the part of
 * the frame name before its dot, so "SMM" finds "SMM.Text" and "SMM.Catalog"; subClassName() is
 * the part after the dot of the last frame found.
 */
public abstract class ReadBaseFrame extends ReadBase
{
	private String m_sSubClassName = "";

	public ReadBaseFrame(PSByteArrayInputStream buf) throws IOException
	{
		super(buf);
	}

	private boolean matches(String id, String name)
	{
		if (id == null)
			return true;
		if (id.indexOf('.') < 0) {
			int dot = name.indexOf('.');
			if (dot >= 0)
				name = name.substring(0, dot);
		}
		return id.equals(name);
	}

	private ReadFrame getFrame(String id) throws IOException
	{
		int hdr_len;
		int len;
		String cName;
		while (true) {
			len = m_din.readInt();
			String stmp = m_din.readUTF();
			hdr_len = stmp.length();
			byte cType = (byte) stmp.charAt(0);
			cName = stmp.substring(1);
			if ((byte) 'F' == cType && matches(id, cName)) {
				m_bin.jumpBack(4 + hdr_len + 1 + 1);
				break;
			}
			// else skip this item
			len -= (4 + hdr_len + 1 + 1);
			if (len < 0)
				throw new IOException("invalid item length in reply buffer");
			m_bin.skip(len);
		}
		int dot = cName.indexOf('.');
		m_sSubClassName = dot >= 0 ? cName.substring(dot + 1) : cName;
		ReadFrame rf = new ReadFrame(m_bin.getSubStream(len));
		m_bin.skip(len);
		return rf;
	}

	public ReadFrame getFirstFrame(String id) throws IOException
	{
		this.m_bin.reset();
		skipHdr();
		return getFrame(id);
	}

	public ReadFrame getFirstFrame() throws IOException
	{
		return getFirstFrame(null);
	}

	public ReadFrame getNextFrame(String id) throws IOException
	{
		return getFrame(id);
	}

	public ReadFrame getNextFrame() throws IOException
	{
		return getFrame(null);
	}

	public String subClassName()
	{
		return m_sSubClassName;
	}
}
