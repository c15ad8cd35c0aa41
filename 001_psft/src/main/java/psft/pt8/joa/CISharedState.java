package psft.pt8.joa;

import java.io.IOException;

import psft.pt8.net.ReadStream;

/**
 * Metadata of one type of component interface, read once from the GetComponent reply and shared
 * by every CI of that name.
 * <p>Stream layout: str BC name, str market; the property items; then the get, create and find
 * key items. Each item list is an int count followed by the items. An item is: str label, str
 * record name, str field name, int access (1 read/write, 2 read-only), int OA type (1 boolean;
 * 2, 3, 4, 9 string), int scroll number, int kind (0 leaf, 1 collection); a collection is
 * followed by its own item list.
 */
class CISharedState
{
	/**
	 * Parent of one item list. It has no class name, so the items below it take their bare labels
	 * as class names.
	 */
	static class CIRootItem extends CIItem
	{
		CIRootItem(String sLabel)
		{
			m_sLabelName = sLabel;
			m_sBcItemName = sLabel;
			m_listmapItems = new ListMap();
		}
	}

	public CISharedState(ReadStream stream, Session session, String sComponentName) throws IOException, JOAException
	{
		m_sComponentName = sComponentName;
		m_sBcName = stream.getString();
		m_sBcMarket = stream.getString();
		m_itemPropertiesNode = readRoot(stream, "properties");
		m_itemGetKeysNode = readRoot(stream, "getKeys");
		m_itemCreateKeysNode = readRoot(stream, "createKeys");
		m_itemFindKeysNode = readRoot(stream, "findKeys");
		// Parent links, leaf indexes and wrapper class names are set by the walk from each root.
		m_itemPropertiesNode.initWrapperClassName(session, sComponentName);
		m_itemGetKeysNode.initWrapperClassName(session, sComponentName);
		m_itemCreateKeysNode.initWrapperClassName(session, sComponentName);
		m_itemFindKeysNode.initWrapperClassName(session, sComponentName);
	}

	private static CIItem readRoot(ReadStream stream, String sLabel) throws IOException
	{
		CIItem root = new CIRootItem(sLabel);
		readItems(stream, root, 0);
		return root;
	}

	private static void readItems(ReadStream stream, CIItem parent, int nScrollLevel) throws IOException
	{
		int nItems = stream.getInt();
		for (int n = 0; n < nItems; n++) {
			CIBasicItem item = new CIBasicItem();
			item.m_sLabelName = stream.getString();
			item.m_sBcItemName = item.m_sLabelName;
			item.m_sRecName = stream.getString();
			item.m_sFieldName = stream.getString();
			item.m_eAccess = stream.getInt();
			item.m_eOAType = stream.getInt();
			item.m_nScrollNumber = stream.getInt();
			item.m_nScrollLevel = nScrollLevel;
			item.m_nSeq = n;
			item.m_sParentCollection = parent.m_sLabelName;
			if (stream.getInt() != 0) {
				item.m_listmapItems = new ListMap();
				readItems(stream, item, nScrollLevel + 1);
			}
			parent.m_listmapItems.add(item.m_sLabelName, item);
		}
	}

	String m_sComponentName;
	String m_sBcName;
	String m_sBcMarket;
	CIItem m_itemPropertiesNode;
	CIItem m_itemGetKeysNode;
	CIItem m_itemCreateKeysNode;
	CIItem m_itemFindKeysNode;
}
