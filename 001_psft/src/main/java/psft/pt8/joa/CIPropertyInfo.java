package psft.pt8.joa;

import java.io.IOException;

import psft.pt8.net.ReadStream;

// CIPropertyInfo, utility class
class CIPropertyInfo extends JOAObject implements ICIPropertyInfo
{
	// use-edit flags of a field
	private static final long RDM_KEY = 1L;
	/**
	 * Bit masks tested against the use-edit flags; a flags value of 257 sets both the key bit (1)
	 * and the required bit (256).
	 */
	private static final long RDM_REQUIRED = 256L;
	private static final long RDM_EDITXLAT = 512L;
	private static final long RDM_YESNO = 8192L;
	private static final long RDM_EDITTABLE = 16384L;

	// public ICIPropertyInfo Startup
	public CIPropertyInfo(Session session, CI ciThis, CIItem itemThis) throws JOAException
	{
		// Describes one CIItem through ICIPropertyInfo: the constructor has CISvc fetch the field
		// description for the item's record and field, and the getters return that data or values
		// taken from the item itself. An IOException from that fetch becomes a JOAException, so an
		// object is never returned without that request having completed.
		super(session.getDecorateObjects(), CI.NAMESPACE, "CompIntfcPropertyInfo", (null == cachedICIPropertyInfoClass ? cachedICIPropertyInfoClass = classForName("psft.pt8.joa.ICIPropertyInfo") : cachedICIPropertyInfoClass));
		m_session = session;
		m_itemThis = itemThis;
		m_ciThis = ciThis;
        try {
            CISvc service = new CISvc(session, m_ciThis);
            service.getPropertyInfo(this, m_itemThis.m_sRecName, m_itemThis.m_sFieldName);
        } catch (IOException e) {
	    	throw new JOAException(e);
 		}
	}
	/**
	 * Reads in a fixed order: long name, short name, field type, format, use-edit flags, length
	 * and decimal position; it must match the order in which the service writes them.
	 */
	public void deserializeFieldInfo(ReadStream stream) throws IOException {
	    m_sLongName = stream.getString();
	    m_sShortName = stream.getString();
	    m_eFieldType = stream.getInt();
	    m_eFormat = stream.getInt();
	    m_fUseEdit = stream.getInt();
	    m_nFieldLength = stream.getInt();
	    m_nDecimalPos = stream.getInt();
	}	

	// public ICIPropertyInfo Collection
	public IObject getPropertyInfoCollection()
	{
		// Every call returns a new collection for a collection item, and null for a leaf.
		if (m_itemThis.isCollection())
			return new CIPropertyInfoCollection(m_session, m_ciThis, m_itemThis);
		else
			return null;
	}

	// public ICIPropertyInfo Instance
	public String getName()
	{
		return m_itemThis.m_sLabelName;
	}
	public String getRecordName()
	{
		// For collection items, the record name, field name, length and decimal position are
		// reported as "" or 0 whatever was read.
		if (m_itemThis.isCollection() == false)
			return m_itemThis.m_sRecName;
		else
			return "";
	}
	public String getFieldName()
	{
		if (m_itemThis.isCollection() == false)
			return m_itemThis.m_sFieldName;
		else
			return "";
	}
	public String getLabelLong()
	{
		return m_sLongName;
	}
	public String getLabelShort()
	{
		return m_sShortName;
	}
	public boolean getIsCollection()
	{
		return m_itemThis.isCollection();
	}
	public long getType()
	{
		return m_eFieldType;
	}
	public long getFormat()
	{
		return m_eFormat;
	}
	/**
	 * Each of these five flag getters tests one bit of m_fUseEdit; getPrompt uses the edit-table
	 * bit.
	 */
	public boolean getKey()
	{
		return ((m_fUseEdit & RDM_KEY) != 0);
	}
	public boolean getRequired()
	{
		return ((m_fUseEdit & RDM_REQUIRED) != 0);
	}
	public boolean getXlat()
	{
		return ((m_fUseEdit & RDM_EDITXLAT) != 0);
	}
	public boolean getYesno()
	{
		return ((m_fUseEdit & RDM_YESNO) != 0);
	}
	public boolean getPrompt()
	{
		return ((m_fUseEdit & RDM_EDITTABLE) != 0);
	}
	public long getLength()
	{
		if (m_itemThis.isCollection() == false)
			return m_nFieldLength;
		else
			return 0;
	}
	public long getDecimalPosition()
	{
		if (m_itemThis.isCollection() == false)
			return m_nDecimalPos;
		else
			return 0;
	}
	/**
	 * Only an access value of exactly 1 counts as writable; every other value reports read-only.
	 */
	public boolean getIsReadOnly()
	{
		if (m_itemThis.m_eAccess == 1)
			return false;
		else
			return true;
	}

	// Implementation
	private CI m_ciThis;
	private CIItem m_itemThis;
	private Session m_session;
        private String m_sLongName, m_sShortName;
        private int m_eFieldType, m_eFormat, m_fUseEdit;
        private int m_nFieldLength, m_nDecimalPos;
	static Class cachedICIPropertyInfoClass;

	// static helpers
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
