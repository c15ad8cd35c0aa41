package psft.pt8.joa;

import java.io.IOException;
import java.util.Iterator;

import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 * Client side of the PSBusComp service for one CI. Each public call sets m_msgCmd and that
 * operation's fields, and the result comes back through m_oResult or m_nResult. serializeRequest()
 * and deserializeReply() both switch on m_msgCmd, so a new OP_ value needs a case in each. Fields
 * persist between calls; invokeMethod and getItemNumByKeys share m_arrMethodArgs.
 */
class CISvc extends JOAService
{
	private int m_msgCmd;;
	private CI m_ciThis;
	private String m_sRecordName;
	private String m_sFieldName;
	private CIPropertyInfo m_propInfo;
	private CIContext m_context;
	private String m_sInputEffDate;
	private int m_nSeqNum;
	private String m_sMethodName;
	private Object[] m_arrMethodArgs;
	private CI m_ciResult;
	private Object m_oResult;
	private int m_nResult;
	
	static final String CI_SERVICE = "PSBusComp";
	static final String CI_REQUEST = "BCReq";
	static final String CI_REPLY = "BCReply";
	static final String CI_PPRSTATE = "BCPprState";
	static final String CI_PPRDATA = "BCPprData";
	static final String CI_PCGLOBALS = "PcmGlobals";
	static final String CI_PCOBJECTS = "PcmObjects";
	
	/**
	 * These values are written as the first int of every request, so their numbers are part of the
	 * wire format. The same values key the per-operation buffer sizes in m_ciThis.sizes.
	 */
	static final int OP_Find          = 0;
	static final int OP_Get           = 1;
	static final int OP_Create        = 2;
	static final int OP_Save          = 3;
	static final int OP_SetProperty   = 4;
	static final int OP_InvokeMethod  = 5;
	static final int OP_CurrentEffItemNum = 6;
	static final int OP_EffItemNum    = 7;
	static final int OP_ItemByKeys    = 8;
	static final int OP_PropertyInfo  = 9;
	
	public CISvc(Session session, CI ciThis) throws IOException
	{
		super(session, CI_SERVICE);
		m_ciThis = ciThis;
	}
	
	public boolean get() throws JOAException
	{
		try {
			m_msgCmd = OP_Get;
			joaRequestService();
			return true;
		} catch (Exception e) {
			// NOTE: the exception is absorbed; the pending flags are cleared
			// and the session reconnects, and the caller is told via false.
			m_ciThis.getSession().m_bWarningPending = false;
			m_ciThis.getSession().m_bErrorPending = false;
			m_ciThis.getSession().connect();
			return false;
		}
	}

	/**
	 * Unlike get(), create() and save(), failures propagate as JOAException. The result is the
	 * CICollection built by deserializeReplyFind.
	 */
	public Object find() throws JOAException
	{
		m_msgCmd = OP_Find;
		joaRequestService();
		return m_oResult;
	}
	
	public boolean create() throws JOAException
	{
		try {
			m_msgCmd = OP_Create;
			joaRequestService();
			return true;
		} catch (Exception e) {
			// See NOTE in get().
			m_ciThis.getSession().m_bWarningPending = false;
			m_ciThis.getSession().m_bErrorPending = false;
			m_ciThis.getSession().connect();
			return false;
		}
	}
	
	public boolean save() throws JOAException
	{
		try {
			m_msgCmd = OP_Save;
			joaRequestService();
			return true;
		} catch (Exception e) {
			// See NOTE in get().
			m_ciThis.getSession().m_bWarningPending = false;
			m_ciThis.getSession().m_bErrorPending = false;
			m_ciThis.getSession().connect();
			return false;
		}
	}

	public void setProperties() throws JOAException
	{
		try {
			m_msgCmd = OP_SetProperty;
			joaRequestService();
		} catch (Exception e) {
			// Reset and reconnect as in get(), but rethrow the failure.
			m_ciThis.getSession().m_bWarningPending = false;
			m_ciThis.getSession().m_bErrorPending = false;
			m_ciThis.getSession().connect();
			throw new JOAException(e);
		}
	}

	/**
	 * Each argument must be a String, Boolean, Long or Float, or serializeObject throws
	 * IOException.
	 */
	public Object invokeMethod(String sName, Object[] args) throws JOAException
	{
		m_msgCmd = OP_InvokeMethod;
		m_sMethodName = sName;
		m_arrMethodArgs = args;
		joaRequestService();
		return m_oResult;
	}
	
	public int getCurrentItemNum(CIContext context) throws JOAException
	{
		m_msgCmd = OP_CurrentEffItemNum;
		m_context = context;
		joaRequestService();
		return m_nResult;
	}
	
	public int getEffectiveItemNum(CIContext context, String sInputEffDate, int nSeqNum) throws JOAException
	{
		m_msgCmd = OP_EffItemNum;
		m_context = context;
		m_sInputEffDate = sInputEffDate;
		m_nSeqNum = nSeqNum;
		joaRequestService();
		return m_nResult;
	}
	
	/**
	 * The keys travel in the same field and format as method arguments.
	 */
	public int getItemNumByKeys(CIContext context, Object[] keys) throws JOAException
	{
		m_msgCmd = OP_ItemByKeys;
		m_context = context;
		m_arrMethodArgs = keys;
		joaRequestService();
		return m_nResult;	
	}
	
	/**
	 * propInfo is filled in place from the reply by deserializeFieldInfo.
	 */
	public int getPropertyInfo(CIPropertyInfo propInfo, String sRecordName, String sFieldName) throws JOAException
	{
		m_msgCmd = OP_PropertyInfo;
		m_sRecordName = sRecordName;
		m_sFieldName = sFieldName;
		m_propInfo = propInfo;
		joaRequestService();
		return m_nResult;
	}
	/**
	 * Streams are written in this order: optional PprState and PprData, then PcmObjects, then
	 * PcmGlobals, then BCReq.
	 */
	public void serializeRequest() throws IOException
	{
		super.serializeRequest();
	
		// Serialize PprState only if the active function needs
		// access to this data.
		if (m_msgCmd != OP_Find && 
			m_msgCmd != OP_Get && 
			m_msgCmd != OP_Create &&
			m_msgCmd != OP_PropertyInfo)
			serializeRequestPprState();
	
		// First serialize the PeopleCode objects used in the 
		// request.
		WriteStream streamPCObjects = createWriteStream(CI_PCOBJECTS, 0);
		m_ciThis.serializePeopleCodeObjects(streamPCObjects);
		streamPCObjects.commitToParent();
	
		WriteStream streamPCGlobals = createWriteStream(CI_PCGLOBALS, 0);
		m_ciThis.serializePeopleCodeGlobals(streamPCGlobals);
		streamPCGlobals.commitToParent();
	
		// Starts at 256 bytes unless an earlier request of the same operation on this CI recorded
		// a larger estimate.
		int streamSize = 256;
		Integer key = new Integer(m_msgCmd);
		Integer overrideSize = (Integer)m_ciThis.sizes.get(key);
		if (overrideSize != null) 
			streamSize = overrideSize;
	
		// Now serialize the request.
		WriteStream stream = createWriteStream(CI_REQUEST, streamSize);

		// Common fields that are placed at the front of every request.
		stream.putInt(m_msgCmd);
		stream.putString(m_ciThis.m_sharedState.m_sBcName);  // Name of the BC.
		// Flags are sent as ints, 1 for true and 0 for false, and their order after the BC name is
		// fixed.
		stream.putInt(getJOASession().getSuspendFormatting() ? 1 : 0);
		stream.putInt(m_ciThis.m_bGetDummyRows ? 1 : 0);
		stream.putInt(m_ciThis.m_bStopOnFirstError ? 1 : 0);
		
		// Now place the rest of the fields specific to each request type.
		switch (m_msgCmd)
		{
			case OP_Find:
				m_ciThis.serializeRequestKeys(stream);

				// Update the buffer size for the next time
				streamSize = stream.getSize() * 2;
				// Stores twice the bytes just written, with a floor of 256, as the next starting
				// size. A 300-byte request stores 600; a 100-byte one stores 256.
				if (streamSize < 256) streamSize = 256;
				m_ciThis.sizes.put(key, new Integer(streamSize));
				break;

			case OP_Get:
			case OP_Create:
				// Get and Create send both history flags before the keys.
				stream.putInt(m_ciThis.m_bGetHistoryItems ? 1 : 0);
				stream.putInt(m_ciThis.m_bEditHistoryItems ? 1 : 0);
				m_ciThis.serializeRequestKeys(stream);

				// Update the buffer size for the next time
				streamSize = stream.getSize() * 2;
				if (streamSize < 256) streamSize = 256;
				m_ciThis.sizes.put(key, new Integer(streamSize));
				break;

			case OP_Save:
			case OP_SetProperty:
				m_ciThis.serializeRequestProperties(stream);

				// Update the buffer size for the next time
				streamSize = stream.getSize() * 2;
				if (streamSize < 256) streamSize = 256;
				m_ciThis.sizes.put(key, new Integer(streamSize));
				break;

			case OP_InvokeMethod:
				// Serialize all of the current values of the buffer,
				// followed by the method name and arguments.
				m_ciThis.serializeRequestProperties(stream);

				// The method name sits between the property values and the argument count.
				stream.putString(m_sMethodName);
				
				// We serialize each method argument next.
				serializeRequestMethodArgs(stream);

				// Update the buffer size for the next time
				streamSize = stream.getSize() * 2;
				if (streamSize < 256) streamSize = 256;
				m_ciThis.sizes.put(key, new Integer(streamSize));
				break;

			case OP_CurrentEffItemNum:
				m_context.serialize(stream);

				// Update the buffer size for the next time
				streamSize = stream.getSize() * 2;
				if (streamSize < 256) streamSize = 256;
				m_ciThis.sizes.put(key, new Integer(streamSize));
				break;
			case OP_EffItemNum:
				m_context.serialize(stream);
				stream.putString(m_sInputEffDate);
				stream.putInt(m_nSeqNum);

				// Update the buffer size for the next time
				streamSize = stream.getSize() * 2;
				if (streamSize < 256) streamSize = 256;
				m_ciThis.sizes.put(key, new Integer(streamSize));
				break;
			case OP_ItemByKeys:
				m_context.serialize(stream);
				serializeRequestMethodArgs(stream);

				// Update the buffer size for the next time
				streamSize = stream.getSize() * 2;
				if (streamSize < 256) streamSize = 256;
				m_ciThis.sizes.put(key, new Integer(streamSize));
				break;
			case OP_PropertyInfo:
				stream.putString(m_sRecordName);
				stream.putString(m_sFieldName);

				// Update the buffer size for the next time
				streamSize = stream.getSize() * 2;
				if (streamSize < 256) streamSize = 256;
				m_ciThis.sizes.put(key, new Integer(streamSize));
				break;
		}

		// Committed only after the operation-specific fields and the size update.
		stream.commitToParent();
	}
	
	/**
	 * Echoes the blobs saved by deserializeReplyPprState from the last reply. It is sent for every
	 * operation except Find, Get, Create and PropertyInfo.
	 */
	void serializeRequestPprState() throws IOException
	{
		// Serialize m_blobPprState
		WriteStream streamPprState = createWriteStream(CI_PPRSTATE, 0);
		streamPprState.appendFragment(m_ciThis.m_blobPprState, false);
		streamPprState.commitToParent();

		// Serialize m_blobPprData
		WriteStream streamPprData = createWriteStream(CI_PPRDATA, 0);
		streamPprData.appendFragment(m_ciThis.m_blobPprData, false);
		streamPprData.commitToParent();
	}

	/**
	 * Writes the count, then each value. m_arrMethodArgs must be non-null.
	 */
	void serializeRequestMethodArgs(WriteStream stream) throws IOException
	{
			stream.putInt(m_arrMethodArgs.length);
			for (int i=0; i<m_arrMethodArgs.length; i++)
			{
				serializeObject(stream, m_arrMethodArgs[i]);
			}
	}
	
	/**
	 * Each value is written as a type tag followed by the value: 4 String, 1 Boolean as 0/1, 2
	 * Long, 3 Float.
	 */
	static void serializeObject(WriteStream stream, Object obj) throws IOException
	{
		// Write the variant type for the value, then the value itself.
		if (obj instanceof String)
		{
			stream.putInt(4);
			stream.putString((String)obj);
		}
		else if (obj instanceof Boolean)
		{
			stream.putInt(1);
			stream.putInt(((Boolean)obj).booleanValue() ? 1 : 0);
		}
		else if (obj instanceof Long)
		{
			// A Long is sent through intValue(), so only its low 32 bits travel.
			stream.putInt(2);
			stream.putInt(((Long)obj).intValue());
		}
		else if (obj instanceof Float)
		{
			stream.putInt(3);
			// The float is widened and written as a double.
			stream.putDouble(((Float)obj).floatValue());
		}
		else
			throw new IOException("Unknown data type encountered in CISvc.serializeObject()");
	}

	/**
	 * Only tags 1, 2 and 4 are accepted; any other tag throws IOException. Tag 2 comes back as a
	 * Long built from an int.
	 */
	static Object deserializeObject(ReadStream stream) throws IOException
	{
		int eType = stream.getInt();
		switch (eType)
		{
			case 1:
				int nTempBool = stream.getInt();
				return new Boolean(nTempBool != 0);
			case 2:
				return new Long(stream.getInt());
			case 4:
				return stream.getString();
		}
		throw new IOException("Unknown data type encountered in CISvc.deserializeObject()");
	}

	/**
	 * Reads globals before objects, the reverse of the request order, then the BCReq reply.
	 * Buffer-changing operations also replace the stored PprState and PprData.
	 */
	public void deserializeReply() throws IOException
	{
		ReadStream	streamPCGlobals;
		ReadStream	streamPCObjects;

		// Deserialize the PeopleCode objects back into object members.
		streamPCGlobals = getFirstStream(CI_PCGLOBALS);
		m_ciThis.deserializePeopleCodeGlobals(streamPCGlobals);
	
		streamPCObjects = getFirstStream(CI_PCOBJECTS);
		m_ciThis.deserializePeopleCodeObjects(streamPCObjects);
	
		// The reply starts with an int result code that is read and discarded.
		ReadStream stream = getFirstStream(CI_REPLY);
	
		// Skip the result code.
		stream.getInt();

		switch (m_msgCmd)
		{
			case OP_Find:
				deserializeReplyFind(stream);
				break;
				
			case OP_Get:
			case OP_Create:
			case OP_Save:
			case OP_SetProperty:
				deserializeReplyBuf(stream);
				deserializeReplyPprState();
				break;

			case OP_InvokeMethod:
				m_oResult = deserializeObject(stream);
				deserializeReplyBuf(stream);
				deserializeReplyPprState();
				break;
				
			case OP_CurrentEffItemNum:
			case OP_EffItemNum:
			case OP_ItemByKeys:
				// The item number precedes the buffer contents.
				m_nResult = stream.getInt();
				deserializeReplyBuf(stream);
				deserializeReplyPprState();
				break;
				
			case OP_PropertyInfo:
				m_propInfo.deserializeFieldInfo(stream);
				break;
		}
	}
	
	/**
	 * The reply holds an item count and a key count per item, then name/value pairs. Two items
	 * with three keys each give six pairs. Each item is a new CI built from m_ciThis. Setter
	 * failures surface as IOException.
	 */
	void deserializeReplyFind(ReadStream stream) throws IOException
	{
		CICollection collection = new CICollection(m_ciThis.getSession(), m_ciThis.getClassName());
		
		// Each result item is represented by a CI object in the collection
		int nCount = stream.getInt();
		int nKeys = stream.getInt();
		
		for (int n=0; n<nCount; n++)
		{
			CI ci = new CI(m_ciThis);
			collection.add(ci);
			for (int nKey=0; nKey<nKeys; nKey++)
			{
				String sName = stream.getString();
				Object value = deserializeObject(stream);
				try {
					ci.setProperty(sName, value);
				} catch (JOAException e) {
					throw new IOException(e.getMessage());
				}
			}
		}
		m_oResult = collection;
	}

	/**
	 * The scroll is created on the first reply and reused after that.
	 */
	void deserializeReplyBuf(ReadStream stream) throws IOException
	{
		if (m_ciThis.m_scrollThis == null)
		{
			// This is the first time we're deserializing results from
			// this object.  Create the scroll and set the item pointers.
			m_ciThis.m_scrollThis = new CIScroll(m_ciThis, m_ciThis.m_sharedState.m_itemPropertiesNode, null, 0);
		}
		try {
			deserializeReplyLevel(stream, m_ciThis.m_scrollThis);
		} catch (JOAException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Each level reads a row count, an effective-dated flag, then values column by column. For
	 * every child item it reads one value per row, and collection items recurse into a child
	 * scroll per row. Values must arrive in the same child-item order.
	 */
	void deserializeReplyLevel(ReadStream stream, CIScroll scroll) throws IOException, JOAException
	{
		CIRow	row;
		CIScroll scrollChild;
		Object  oValue;
		CIItem  itemNode;
		CIItem  item;
		int 	nType;
		String  sValue;

		itemNode = scroll.getItem();

		// First deserialize the number of rows in this level.
		int nRowCount = stream.getInt();

		// Deserialize the effective-dated flag.
		scroll.setEffDated(stream.getInt() != 0);
	
		// Any extra rows in the buffer need to be deleted.
		for (int i=scroll.getRowCount()-1; i>=nRowCount; i--)
		{
			scroll.deleteRow(i);
		}
	
		// Iterate through all the properties in this item.  Each child
		// item describes one field in the current row, with the exception
		// of child items that are collections, which are deserialized
		// in place for each row.
		int nProperty = 0;
		// nProperty counts only leaf items. With children A (leaf), B (collection), C (leaf), A
		// gets index 0 and C gets index 1.
		Iterator itemIterator = itemNode.getChildItemIterator(false);
		for (item = itemNode.getNextChildItem(itemIterator); 
			 item != null; 
			 item = itemNode.getNextChildItem(itemIterator))
		{
			// Deserialize this item's value for every row.
			for (int i=0; i<nRowCount; i++)
			{
				// A row is appended when the reply holds more rows than the buffer.
				if (scroll.getRowCount() <= i)	 // Need to add a row to the buffer object?
					row = scroll.addRow(i, itemNode);
				else
					row = scroll.getRow(i);
	
				if (item.isCollection())
				{
					// The object represented by this child item is a collection.
					// Lets move on to the scroll for this child collection.
					scrollChild = row.addChildScroll(item.m_nScrollNumber, item);
					deserializeReplyLevel(stream, scrollChild);
				}
				else
				{
					// This is just a leaf property.
					sValue = (String)deserializeObject(stream);
					
					// Convert the type and the value back into an Object type and
					// add/update our array of properties.
					oValue = null;
					// An OA type not listed below stores null.
					nType = item.getOAType();
					switch(nType)
					{
						case 1:
							oValue = new Boolean(!"0".equals(sValue));
							break;
						case 2:
						case 3:
						case 4:
						case 9:
							oValue = (Object)sValue;
							break;
					}
					
					// The property is appended when the row is too short, otherwise overwritten.
					if (row.getPropertyCount() <= nProperty)
						row.addProperty(nProperty, oValue);
					else
						row.setProperty(nProperty, oValue);
				}
			}
			
			// Increment our nProperty counter.  Only leaf items at this
			// level advance the property index.
			if (!item.isCollection())
				nProperty++;
		}
	}
	
	/**
	 * The blobs replaced here are the ones the next PprState-sending request sends back.
	 */
	void deserializeReplyPprState() throws IOException
	{
		ReadStream streamPprState = getFirstStream(CI_PPRSTATE);
		m_ciThis.m_blobPprState = streamPprState.getStream();

		ReadStream streamPprData = getFirstStream(CI_PPRDATA);
		m_ciThis.m_blobPprData = streamPprData.getStream();
	}

}
