package psft.pt8.joa;

import java.io.IOException;

import psft.pt8.net.ReadStream;

/**
 * Reads its own fields after the name: the result type, an argument count, then one type per
 * argument (see ClassInfo.deserializeType). Argument positions are shifted by the session's index
 * offset, like the positional lookups of ClassInfo.
 */
class MethodInfo implements IMethodInfo
{
	MethodInfo(Session session, String sName, ReadStream stream) throws IOException
	{
		m_session = session;
		m_sName = sName;
		m_typeReturn = ClassInfo.deserializeType(stream);
		int nArgs = stream.getInt();
		m_typeArgs = new TypeTag[nArgs];
		for (int n = 0; n < nArgs; n++)
			m_typeArgs[n] = ClassInfo.deserializeType(stream);
	}

	public String getName()
	{
		return m_sName;
	}

	public TypeTag getReturnType()
	{
		return m_typeReturn;
	}

	public int getArgumentCount()
	{
		return m_typeArgs.length;
	}

	public TypeTag getArgumentType(int nIndex)
	{
		return m_typeArgs[nIndex + m_session.getIndexOffset()];
	}

	private Session m_session;
	private String m_sName;
	private TypeTag m_typeReturn;
	private TypeTag[] m_typeArgs;
}
