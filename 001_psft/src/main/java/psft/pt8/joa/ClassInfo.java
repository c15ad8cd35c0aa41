/*
 * Builds class metadata from a reply stream: the constructor reads a property count and that many
 * name-prefixed property entries, then a method count and that many name-prefixed method entries,
 * storing each by name in a ListMap. Lookups work by name or by position, and positional lookups
 * first shift the index by the session's index offset.
 */
package psft.pt8.joa;

import java.io.IOException;

import psft.pt8.net.ReadStream;

class ClassInfo implements IClassInfo
{

	Session m_session;

	ClassInfo(Session session, String sName, ReadStream stream) throws IOException {

		m_session = session;
		m_sName = sName;
	
		// Read the properties.
		
		int nProperties = stream.getInt();
		int n;
		for (n = 0; n < nProperties; n++) {
			String sPropName = stream.getString();
			// PropertyInfo reads its own fields from the same stream, so each entry must be fully
			// consumed before the next name is read.
			m_mapProperties.add(sPropName, new PropertyInfo(sPropName, stream));
		}

		// Read the methods.
		
		int nMethods = stream.getInt();
		for (n = 0; n < nMethods; n++) {
			String sMethodName = stream.getString();
			m_mapMethods.add(sMethodName, new MethodInfo(m_session, sMethodName, stream));
		}
	}

	public static TypeTag deserializeType(ReadStream stream) throws IOException
	{
		// Get the variant type for the object.
		int nType = stream.getInt();
		// A type of zero means no class name follows, so nothing more is read.
		if (nType == 0) return null;

		// Get the class name for objects.
		String sClass = stream.getString();

		return new TypeTag(nType, sClass);
	}
	
	public String getName() {
		return m_sName;
	}

	public int getPropertyCount() {
		return m_mapProperties.size();
	}

	public IPropertyInfo getProperty(int nIndex) {
		// The caller's index is shifted before lookup; with an offset of -1, index 1 reaches
		// position 0.
		nIndex = nIndex + m_session.getIndexOffset();
		return (IPropertyInfo)m_mapProperties.get(nIndex);
	}

	public IPropertyInfo getPropertyByName(String sName) {
		return (IPropertyInfo)m_mapProperties.get(sName);
	}

	public int getMethodCount() {
		return m_mapMethods.size();
	}

	public IMethodInfo getMethod(int nIndex) {
		nIndex = nIndex + m_session.getIndexOffset();
		return (IMethodInfo)m_mapMethods.get(nIndex);
	}

	public IMethodInfo getMethodByName(String sName) {
		return (IMethodInfo)m_mapMethods.get(sName);
	}

	private String m_sName;
	private ListMap m_mapProperties = new ListMap();
	private ListMap m_mapMethods = new ListMap();
	
}
