// Component interface client: runs the jobs of psft.pt8.joa against an application server.
// java -cp 001_psft/target/classes:stubs/web/target/classes 001_psft/examples/JoaExample.java //127.0.0.1:9000 PS PS [component]
import psft.pt8.joa.*;

public class JoaExample
{
	static final Object[] NONE = new Object[0];

	public static void main(String[] args) throws JOAException
	{
		// connect, then get the component interface by name: its identity and infos
		Session session = connect(args);
		IObject ci = (IObject)session.getComponent("CI_CUSTOMER");
		System.out.println(ci.getClassName() + " (namespace " + ci.getNamespaceName() + ", market " + ci.getProperty("Market") + ")");
		for (String s : new String[] { "GetKeyInfoCollection", "CreateKeyInfoCollection", "FindKeyInfoCollection", "PropertyInfoCollection" }) {
			System.out.println(s + ":");
			printInfos((ICIPropertyInfoCollection)ci.getProperty(s), "  ");
		}

		// set the keys and get: read properties, walk the rows of a collection
		ci.setProperty("CUST_ID", "C001");
		System.out.println("get C001: " + ci.invokeMethod("get", NONE));
		System.out.println("  NAME=" + ci.getProperty("NAME") + " STATUS=" + ci.getProperty("STATUS"));
		printRows((ICIScroll)ci.getProperty("PHONES"));

		// set a property and save; a second session reads the saved value back
		IObject bob = get(session, "C002");
		String name = "Bob Jones".equals(bob.getProperty("NAME")) ? "Robert Jones" : "Bob Jones";
		System.out.println("C002 NAME was " + bob.getProperty("NAME"));
		bob.setProperty("NAME", name);
		System.out.println("save NAME=" + name + ": " + bob.invokeMethod("save", NONE));
		System.out.println("second session reads C002 NAME=" + get(connect(args), "C002").getProperty("NAME"));

		// find on a partial key and walk the results; the new key comes after the highest one
		IObject search = (IObject)session.getComponent("CI_CUSTOMER");
		search.setProperty("CUST_ID", "C");
		ICICollection found = (ICICollection)search.invokeMethod("find", NONE);
		System.out.println("find CUST_ID=C*: " + found.getCount() + " found");
		int last = 0;
		for (int i = 0; i < found.getCount(); i++) {
			IObject c = found.item(i);
			c.invokeMethod("get", NONE);
			System.out.println("  " + c.getProperty("CUST_ID") + " " + c.getProperty("NAME"));
			last = Math.max(last, Integer.parseInt(((String)c.getProperty("CUST_ID")).substring(1)));
		}

		// create with new keys, fill the blank row of the empty collection, save
		String id = String.format("C%03d", last + 1);
		IObject created = (IObject)session.getComponent("CI_CUSTOMER");
		created.setProperty("CUST_ID", id);
		System.out.println("create " + id + ": " + created.invokeMethod("create", NONE));
		created.setProperty("NAME", "Zoe New");
		ICIRow first = (ICIRow)((ICIScroll)created.getProperty("PHONES")).item(0);
		first.setProperty("PHONE_TYPE", "HOME");
		first.setProperty("PHONE", "555-0500");
		System.out.println("save: " + created.invokeMethod("save", NONE));

		// insert a row after row 0, delete row 0, save
		IObject zoe = get(session, id);
		ICIScroll phones = (ICIScroll)zoe.getProperty("PHONES");
		ICIRow added = (ICIRow)phones.insertItem(0);
		added.setProperty("PHONE_TYPE", "WORK");
		added.setProperty("PHONE", "555-0501");
		System.out.println("insert WORK, delete row 0: " + phones.deleteItem(0) + ", save: " + zoe.invokeMethod("save", NONE));
		IObject saved = get(connect(args), id);
		System.out.println(id + " NAME=" + saved.getProperty("NAME"));
		printRows((ICIScroll)saved.getProperty("PHONES"));

		// the custom method the component authorizes
		System.out.println("CountPhones(\"WORK\") of C001: " + get(session, "C001").invokeMethod("CountPhones", new Object[] { "WORK" }));

		// error text by message set and number
		System.out.println("message 91,53: " + new JOAException(session, 91, 53, "Too long", new String[] { "NAME", "30" }).getMessage());

		// before get, create or find only keys can be set
		try {
			((IObject)session.getComponent("CI_CUSTOMER")).setProperty("STATUS", "A");
		} catch (JOAException e) {
			System.out.println("set STATUS before get: " + e.getMessage());
		}

		// a component the server doesn't hold (the fourth argument, CI_ORDERS without one); a row past the last
		try {
			session.getComponent(args.length > 3 ? args[3] : "CI_ORDERS");
		} catch (JOAException e) {
			System.out.println("get unknown component: " + e.getMessage());
		}
		ICIScroll rows = (ICIScroll)get(session, "C001").getProperty("PHONES");
		System.out.println("PHONES of C001, item(" + rows.getCount() + "): " + rows.item(rows.getCount()));
		session.disconnect();
	}

	static Session connect(String[] args) throws JOAException
	{
		Session session = new Session();
		session.connect(args[0], args[1], args[2]);
		return session;
	}

	static IObject get(Session session, String sId) throws JOAException
	{
		IObject ci = (IObject)session.getComponent("CI_CUSTOMER");
		ci.setProperty("CUST_ID", sId);
		if (!Boolean.TRUE.equals(ci.invokeMethod("get", NONE)))
			throw new JOAException("get " + sId + " failed");
		return ci;
	}

	static void printInfos(ICIPropertyInfoCollection infos, String sIndent) throws JOAException
	{
		for (int i = 0; i < infos.getCount(); i++) {
			ICIPropertyInfo info = (ICIPropertyInfo)infos.item(i);
			System.out.println(sIndent + info.getName() + " \"" + info.getLabelLong() + "\""
				+ (info.getIsCollection() ? " collection" : " " + info.getRecordName() + "." + info.getFieldName() + " length " + info.getLength())
				+ (info.getKey() ? " key" : "") + (info.getRequired() ? " required" : "")
				+ (info.getXlat() ? " xlat" : "") + (info.getIsReadOnly() ? " read-only" : ""));
			if (info.getIsCollection())
				printInfos((ICIPropertyInfoCollection)info.getPropertyInfoCollection(), sIndent + "  ");
		}
	}

	static void printRows(ICIScroll scroll) throws JOAException
	{
		System.out.println("  PHONES: " + scroll.getCount() + " rows");
		for (int i = 0; i < scroll.getCount(); i++) {
			ICIRow row = (ICIRow)scroll.item(i);
			System.out.println("    row " + row.getItemNum() + ": " + row.getProperty("PHONE_TYPE") + " " + row.getProperty("PHONE"));
		}
	}
}
