package psft.pt8.joa;

import java.io.IOException;
import java.io.Serializable;

import psft.pt8.net.WriteStream;

/**
 * One pending change of a component interface: 0 sets a property, 1 inserts a row, 2 deletes a
 * row. The context names the row (for an insert, the row after which the new one goes).
 */
class CIQueuedOpInfo implements Serializable
{
	static final int OP_SET = 0;
	static final int OP_INSERT = 1;
	static final int OP_DELETE = 2;

	public CIQueuedOpInfo(int eType, CIContext context, String sPropertyName,
			      String sRecName, String sFieldName, Object value)
	{
		m_eType = eType;
		m_context = context;
		m_sPropertyName = sPropertyName;
		m_sRecName = sRecName;
		m_sFieldName = sFieldName;
		m_value = value;
	}

	/**
	 * Writes the type and the context; a set adds the property, record and field names and the
	 * typed value. Inserts and deletes carry no value.
	 */
	public void serialize(WriteStream stream) throws IOException
	{
		stream.putInt(m_eType);
		m_context.serialize(stream);
		if (m_eType == OP_SET) {
			stream.putString(m_sPropertyName);
			stream.putString(m_sRecName);
			stream.putString(m_sFieldName);
			CISvc.serializeObject(stream, m_value);
		}
	}

	int m_eType;
	CIContext m_context;
	String m_sPropertyName;
	String m_sRecName;
	String m_sFieldName;
	Object m_value;
}
