package psft.pt8.joa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import appserver.AppData;
import appserver.AppServer;

/**
 * Component interface jobs through Session against the stand-in application server, which serves
 * CI_CUSTOMER (records C001 Ann Smith, C002 Bob Jones, C003 Anna Lee, C004 Dan Brown). Every test
 * that saves works on its own record.
 */
public class SessionTest
{
	private static AppServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception
	{
		Properties p = new Properties();
		p.setProperty("users", "PS");
		p.setProperty("user.PS.password", "PS");
		server = new AppServer(new AppData(p)).start(0);
		url = "//127.0.0.1:" + server.getPort();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}

	private static Session connect() throws JOAException
	{
		Session session = new Session();
		session.connect(url, "PS", "PS");
		return session;
	}

	private static IObject get(Session session, String sId) throws JOAException
	{
		IObject ci = (IObject)session.getComponent("CI_CUSTOMER");
		ci.setProperty("CUST_ID", sId);
		assertEquals(Boolean.TRUE, ci.invokeMethod("get", new Object[0]));
		return ci;
	}

	@Test
	public void componentIdentityAndInfos() throws Exception
	{
		IObject ci = (IObject)connect().getComponent("CI_CUSTOMER");
		assertEquals("CI_CUSTOMER", ci.getClassName());
		assertEquals("CompIntfc", ci.getNamespaceName());
		assertEquals("CI_CUSTOMER", ci.getProperty("CompIntfcName"));
		assertEquals("GBL", ci.getProperty("Market"));

		ICIPropertyInfoCollection getKeys = (ICIPropertyInfoCollection)ci.getProperty("GetKeyInfoCollection");
		assertEquals(1, getKeys.getCount());
		ICIPropertyInfo key = (ICIPropertyInfo)getKeys.item(0);
		assertEquals("CUST_ID", key.getName());
		assertTrue(key.getKey() && key.getRequired() && key.getIsReadOnly());
		assertEquals(10, key.getLength());
		assertEquals(1, ((ICIPropertyInfoCollection)ci.getProperty("CreateKeyInfoCollection")).getCount());
		ICIPropertyInfoCollection findKeys = (ICIPropertyInfoCollection)ci.getProperty("FindKeyInfoCollection");
		assertEquals("Customer Name", ((ICIPropertyInfo)findKeys.itemByName("NAME")).getLabelLong());

		ICIPropertyInfoCollection props = (ICIPropertyInfoCollection)ci.getProperty("PropertyInfoCollection");
		assertEquals(4, props.getCount());
		ICIPropertyInfo phones = (ICIPropertyInfo)props.itemByName("PHONES");
		assertTrue(phones.getIsCollection());
		ICIPropertyInfo type = (ICIPropertyInfo)((ICIPropertyInfoCollection)phones.getPropertyInfoCollection()).item(0);
		assertEquals("Phone Type", type.getProperty("LabelLong"));
		assertTrue(type.getXlat() && !type.getIsReadOnly());
	}

	@Test
	public void uninstantiatedComponentIsSerialized() throws Exception
	{
		IObject ci = (IObject)connect().getComponent("CI_CUSTOMER");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(ci);
		IObject copy = (IObject)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("CI_CUSTOMER", copy.getClassName());
	}

	@Test
	public void getReadsPropertiesAndWalksRows() throws Exception
	{
		IObject ci = get(connect(), "C001");
		assertEquals("Ann Smith", ci.getProperty("NAME"));
		ICIScroll phones = (ICIScroll)ci.getProperty("PHONES");
		assertEquals(2, phones.getCount());
		ICIRow row = (ICIRow)phones.item(1);
		assertEquals(1, row.getItemNum());
		assertEquals("WORK", row.getProperty("PHONE_TYPE"));
		assertEquals("555-0101", row.getPropertyByName("PHONE"));
		assertEquals(1, ((ICIRow)phones.invokeMethod("itemByKeys", new Object[] { "work" })).getItemNum());
		assertEquals("Telephone", ((ICIPropertyInfo)row.getPropertyInfoByName("PHONE")).getLabelLong());
		assertEquals("Customer ID", ((ICIPropertyInfo)ci.invokeMethod("getPropertyInfoByName", new Object[] { "CUST_ID" })).getLabelLong());
	}

	@Test
	public void savedValueIsReadBySecondSession() throws Exception
	{
		IObject ci = get(connect(), "C002");
		ci.setProperty("NAME", "Robert Jones");
		assertEquals(Boolean.TRUE, ci.invokeMethod("save", new Object[0]));
		assertEquals("Robert Jones", get(connect(), "C002").getProperty("NAME"));
	}

	@Test
	public void queuedWritesAreSentBeforeTheNextRead() throws Exception
	{
		CI ci = (CI)get(connect(), "C004");
		ci.setProperty("STATUS", "i");
		assertTrue(ci.operationsPending());
		// the read flushes the write: the server translates the value, nothing is saved yet
		assertEquals("I", ci.getProperty("STATUS"));
		assertFalse(ci.operationsPending());
		assertEquals("A", get(connect(), "C004").getProperty("STATUS"));
		// a refused write fails the read that flushes it
		ci.setProperty("STATUS", "X");
		try {
			ci.getProperty("STATUS");
			fail();
		} catch (JOAException e) {
			assertEquals("X is not a valid value for STATUS.", e.getMessage());
		}
	}

	@Test
	public void createWithNewKeysAndSave() throws Exception
	{
		Session session = connect();
		IObject ci = (IObject)session.getComponent("CI_CUSTOMER");
		ci.setProperty("CUST_ID", "C100");
		assertEquals(Boolean.TRUE, ci.invokeMethod("create", new Object[0]));
		ci.setProperty("NAME", "Zoe New");
		assertEquals(Boolean.TRUE, ci.invokeMethod("save", new Object[0]));
		assertEquals("Zoe New", get(connect(), "C100").getProperty("NAME"));

		IObject again = (IObject)session.getComponent("CI_CUSTOMER");
		again.setProperty("CUST_ID", "C100");
		assertEquals(Boolean.FALSE, again.invokeMethod("create", new Object[0]));
	}

	@Test
	public void findOnPartialKeyThenGetEach() throws Exception
	{
		IObject ci = (IObject)connect().getComponent("CI_CUSTOMER");
		ci.setProperty("NAME", "an");
		ICICollection found = (ICICollection)ci.invokeMethod("find", new Object[0]);
		assertEquals(2, found.getCount());
		assertEquals("C001", found.first().getProperty("CUST_ID"));
		IObject second = found.next();
		assertEquals("C003", second.getProperty("cust_id"));
		assertEquals(Boolean.TRUE, second.invokeMethod("get", new Object[0]));
		assertEquals("Anna Lee", second.getProperty("NAME"));
		assertEquals("C001", found.item(0).getProperty("CUST_ID"));
	}

	@Test
	public void insertAndDeleteRowThenSave() throws Exception
	{
		IObject ci = get(connect(), "C004");
		ICIScroll phones = (ICIScroll)ci.getProperty("PHONES");
		IObject added = phones.insertItem(1);
		added.setProperty("PHONE_TYPE", "FAX");
		added.setProperty("PHONE", "555-0409");
		assertTrue(phones.deleteItem(0));
		// a deleted row keeps its index until the save
		assertTrue(phones.deleteItem(1));
		assertEquals(Boolean.TRUE, ci.invokeMethod("save", new Object[0]));
		// both rows the reply no longer holds are gone from the scroll
		assertEquals(1, phones.getCount());
		assertEquals("555-0401", phones.item(0).getProperty("PHONE"));

		ICIScroll saved = (ICIScroll)get(connect(), "C004").getProperty("PHONES");
		assertEquals(1, saved.getCount());
		assertEquals("CELL", saved.item(0).getProperty("PHONE_TYPE"));
	}

	@Test
	public void customMethod() throws Exception
	{
		IObject ci = get(connect(), "C001");
		assertEquals(Long.valueOf(1), ci.invokeMethod("CountPhones", new Object[] { "HOME" }));
		assertEquals(Long.valueOf(2), ci.invokeMethod("countphones", new Object[] { "" }));
	}

	@Test
	public void errorTextByMessageSetAndNumber() throws Exception
	{
		Session session = connect();
		assertEquals("The value of NAME is longer than 30 characters.",
			new JOAException(session, 91, 53, "Too long", new String[] { "NAME", "30" }).getMessage());
		assertEquals("Not in catalog: X", new JOAException(session, 7, 7, "Not in catalog: %1", new String[] { "X" }).getMessage());
	}

	@Test
	public void unknownComponentGivesTheCatalogText() throws Exception
	{
		try {
			connect().getComponent("CI_NONE");
			fail();
		} catch (JOAException e) {
			assertEquals("Component interface CI_NONE was not found.", e.getMessage());
		}
	}

	@Test
	public void nonKeysAreRefusedBeforeInstantiation() throws Exception
	{
		IObject ci = (IObject)connect().getComponent("CI_CUSTOMER");
		try {
			ci.setProperty("STATUS", "A");
			fail();
		} catch (JOAException e) {
			assertEquals("STATUS is not allowed before the component interface is instantiated or for this object.", e.getMessage());
		}
		try {
			ci.getProperty("PHONES");
			fail();
		} catch (JOAException e) {
			assertEquals("PHONES is not a key of the component interface.", e.getMessage());
		}
	}

	@Test
	public void indexOffsetAndScrollBounds() throws Exception
	{
		Session session = connect();
		IObject ci = get(session, "C001");
		ICIScroll phones = (ICIScroll)ci.getProperty("PHONES");
		assertNull(phones.item(-1));
		assertNull(phones.item(2));
		assertFalse(phones.deleteItem(2));
		assertFalse(((CI)ci).operationsPending());

		session.setIndexOffset(-1);
		assertEquals("HOME", phones.item(1).getProperty("PHONE_TYPE"));
		assertNull(phones.item(0));
		ICIPropertyInfoCollection keys = (ICIPropertyInfoCollection)ci.getProperty("FindKeyInfoCollection");
		assertEquals("NAME", ((ICIPropertyInfo)keys.item(2)).getName());
	}

	@Test
	public void namespaceAndExplainText() throws Exception
	{
		Session session = connect();
		IClassInfo info = session.getNamespace("CompIntfc").getClassInfoByName("ci_customer");
		assertEquals(4, info.getPropertyCount());
		assertTrue(info.getPropertyByName("CUST_ID").getIsReadOnly());
		assertEquals("CI_CUSTOMER_PHONESCollection", info.getProperty(3).getType().getClassName());
		assertEquals(4, info.getMethodByName("CountPhones").getArgumentType(0).getType());
		assertEquals("Check the key values or use find.", session.getExplainText(91, 50));
	}

	@Test
	public void serverErrorFailsOnlyItsOwnCall() throws Exception
	{
		Session session = connect();
		IObject ci = (IObject)session.getComponent("CI_CUSTOMER");
		ci.setProperty("NAME", "Nobody");
		try {
			ci.invokeMethod("find", new Object[0]);
			fail();
		} catch (JOAException e) {
			assertEquals("No rows match the find keys.", e.getMessage());
		}

		IObject missing = (IObject)session.getComponent("CI_CUSTOMER");
		missing.setProperty("CUST_ID", "C999");
		assertEquals(Boolean.FALSE, missing.invokeMethod("get", new Object[0]));
		assertEquals("Ann Smith", get(session, "C001").getProperty("NAME"));
		assertFalse(session.m_bErrorPending);
		assertEquals(0, session.getPSMessages().getCount());
	}
}
