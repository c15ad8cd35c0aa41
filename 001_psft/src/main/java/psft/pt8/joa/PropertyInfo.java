package psft.pt8.joa;

import java.io.IOException;

import psft.pt8.net.ReadStream;

/**
 * Reads its own fields after the name: the type (see ClassInfo.deserializeType), then an int that
 * is non-zero for a read-only property.
 */
class PropertyInfo implements IPropertyInfo
{
	PropertyInfo(String sName, ReadStream stream) throws IOException
	{
		m_sName = sName;
		m_type = ClassInfo.deserializeType(stream);
		m_bReadOnly = stream.getInt() != 0;
	}

	public String getName()
	{
		return m_sName;
	}

	public TypeTag getType()
	{
		return m_type;
	}

	public boolean getIsReadOnly()
	{
		return m_bReadOnly;
	}

	private String m_sName;
	private TypeTag m_type;
	private boolean m_bReadOnly;
}
