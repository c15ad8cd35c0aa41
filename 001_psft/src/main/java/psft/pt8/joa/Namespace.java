package psft.pt8.joa;

import java.io.IOException;

import psft.pt8.net.ReadStream;

/**
 * Built from the GetNamespace reply: a class count, then for each class its name followed by the
 * ClassInfo data. Positional lookups are shifted by the session's index offset.
 */
class Namespace implements INamespace
{
	Namespace(Session session, String sName, ReadStream stream) throws IOException
	{
		m_session = session;
		m_sName = sName;
		int nClasses = stream.getInt();
		for (int n = 0; n < nClasses; n++) {
			String sClassName = stream.getString();
			m_mapClasses.add(sClassName, new ClassInfo(session, sClassName, stream));
		}
	}

	public Session getSession()
	{
		return m_session;
	}

	public String getName()
	{
		return m_sName;
	}

	public int getClassCount()
	{
		return m_mapClasses.size();
	}

	public IClassInfo getClassInfo(int nIndex)
	{
		return (IClassInfo)m_mapClasses.get(nIndex + m_session.getIndexOffset());
	}

	public IClassInfo getClassInfoByName(String sName)
	{
		return (IClassInfo)m_mapClasses.get(sName);
	}

	private Session m_session;
	private String m_sName;
	private ListMap m_mapClasses = new ListMap();
}
