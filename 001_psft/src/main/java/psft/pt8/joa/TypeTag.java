package psft.pt8.joa;

/**
 * Type of a property, method result or argument as the server describes it: a variant type
 * number and, for objects, the class name.
 */
public class TypeTag
{
	public TypeTag(int nType, String sClass)
	{
		m_nType = nType;
		m_sClass = sClass;
	}

	public int getType()
	{
		return m_nType;
	}

	public String getClassName()
	{
		return m_sClass;
	}

	private int m_nType;
	private String m_sClass;
}
