// Stand-in application server (stands in for the real application server domain): the component
// interface it serves to PSSession/PSBusComp, CI_CUSTOMER: keys CUST_ID (get, create) and
// CUST_ID, NAME (find); fields CUST_ID, NAME, STATUS; collection PHONES (scroll 1) of rows with
// PHONE_TYPE, PHONE. Also the field dictionary (labels, lengths, use-edit flags), the records the
// service starts with, and the message catalog (set, number -> text, explanation).
package appserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CompIntfc
{
	/** use-edit bits of a field */
	static final int KEY = 1, REQUIRED = 256, XLAT = 512;

	/** A property: a field (children null) or a collection of rows (children = its properties). */
	public static class Item
	{
		final String label, rec, field;
		final int access, oaType, scrollNumber;
		final List<Item> children;

		/** a field; access 1 read/write, 2 read-only */
		Item(String label, String rec, String field, int access)
		{
			this(label, rec, field, access, 0, null);
		}

		/** a collection: its rows are scroll scrollNumber of the record */
		Item(String label, String rec, int scrollNumber, Item... children)
		{
			this(label, rec, "", 1, scrollNumber, Arrays.asList(children));
		}

		private Item(String label, String rec, String field, int access, int scrollNumber, List<Item> children)
		{
			this.label = label;
			this.rec = rec;
			this.field = field;
			this.access = access;
			this.oaType = 2;	// every value travels as a string
			this.scrollNumber = scrollNumber;
			this.children = children;
		}

		boolean isCollection() { return children != null; }
	}

	/** Dictionary entry of a record field (or of a record, with field ""). */
	static class Field
	{
		final String longName, shortName;
		final int useEdit, length;
		final String[] values;	// translate values, or null

		Field(String longName, String shortName, int useEdit, int length, String... values)
		{
			this.longName = longName;
			this.shortName = shortName;
			this.useEdit = useEdit;
			this.length = length;
			this.values = values.length > 0 ? values : null;
		}
	}

	/** One row of data: field values by label, rows of each collection by label. */
	public static class Row
	{
		final Map<String, String> values = new LinkedHashMap<>();
		final Map<String, List<Row>> scrolls = new LinkedHashMap<>();
		/** blank row shown for an empty collection; it is saved only once a value was set in it */
		boolean dummy;

		Row copy()
		{
			Row r = new Row();
			r.values.putAll(values);
			r.dummy = dummy;
			for (Map.Entry<String, List<Row>> e : scrolls.entrySet()) {
				List<Row> l = new ArrayList<>();
				for (Row c : e.getValue())
					l.add(c.copy());
				r.scrolls.put(e.getKey(), l);
			}
			return r;
		}
	}

	public final String name = "CI_CUSTOMER";
	public final String market = "GBL";
	final Item phones = new Item("PHONES", "CUST_PHONE", 1,
		new Item("PHONE_TYPE", "CUST_PHONE", "PHONE_TYPE", 1),
		new Item("PHONE", "CUST_PHONE", "PHONE", 1));
	final List<Item> props = Arrays.asList(
		new Item("CUST_ID", "CUSTOMER", "CUST_ID", 2),
		new Item("NAME", "CUSTOMER", "NAME", 1),
		new Item("STATUS", "CUSTOMER", "STATUS", 1),
		phones);
	final List<Item> getKeys = Arrays.asList(props.get(0));
	final List<Item> createKeys = getKeys;
	final List<Item> findKeys = Arrays.asList(props.get(0), props.get(1));
	final List<String> methods = Arrays.asList("get", "find", "create", "save", "CountPhones");
	final Map<String, Field> dictionary = new HashMap<>();
	/** saved records by CUST_ID */
	final Map<String, Row> store = new TreeMap<>();

	public CompIntfc()
	{
		dictionary.put("CUSTOMER.CUST_ID", new Field("Customer ID", "Cust ID", KEY | REQUIRED, 10));
		dictionary.put("CUSTOMER.NAME", new Field("Customer Name", "Name", REQUIRED, 30));
		dictionary.put("CUSTOMER.STATUS", new Field("Customer Status", "Status", XLAT, 1, "A", "I"));
		dictionary.put("CUST_PHONE.", new Field("Customer Phones", "Phones", 0, 0));
		dictionary.put("CUST_PHONE.PHONE_TYPE", new Field("Phone Type", "Type", KEY | REQUIRED | XLAT, 4, "HOME", "WORK", "CELL", "FAX"));
		dictionary.put("CUST_PHONE.PHONE", new Field("Telephone", "Phone", 0, 24));
		record("C001", "Ann Smith", "A", "HOME", "555-0100", "WORK", "555-0101");
		record("C002", "Bob Jones", "A", "CELL", "555-0200");
		record("C003", "Anna Lee", "I");
		record("C004", "Dan Brown", "A", "HOME", "555-0400", "CELL", "555-0401");
	}

	private void record(String id, String name, String status, String... phoneRows)
	{
		Row r = new Row();
		r.values.put("CUST_ID", id);
		r.values.put("NAME", name);
		r.values.put("STATUS", status);
		List<Row> l = new ArrayList<>();
		for (int i = 0; i < phoneRows.length; i += 2) {
			Row p = new Row();
			p.values.put("PHONE_TYPE", phoneRows[i]);
			p.values.put("PHONE", phoneRows[i + 1]);
			l.add(p);
		}
		r.scrolls.put("PHONES", l);
		store.put(id, r);
	}

	Field field(Item item)
	{
		return dictionary.get(item.rec + "." + item.field);
	}

	/** the item of that label among items, ignoring case, or null */
	static Item item(List<Item> items, String label)
	{
		for (Item i : items)
			if (i.label.equalsIgnoreCase(label))
				return i;
		return null;
	}

	/** a new record with its create keys: blank fields, STATUS "A", empty collections */
	Row newRecord(String id)
	{
		Row r = new Row();
		for (Item i : props)
			if (i.isCollection())
				r.scrolls.put(i.label, new ArrayList<>());
			else
				r.values.put(i.label, "");
		r.values.put("CUST_ID", id);
		r.values.put("STATUS", "A");
		return r;
	}

	/** adds a blank row to every empty collection of r, recursively */
	void addDummyRows(Row r, List<Item> items)
	{
		for (Item i : items) {
			if (!i.isCollection())
				continue;
			List<Row> rows = r.scrolls.computeIfAbsent(i.label, k -> new ArrayList<>());
			if (rows.isEmpty())
				rows.add(blankRow(i, true));
			for (Row c : rows)
				addDummyRows(c, i.children);
		}
	}

	Row blankRow(Item collection, boolean dummy)
	{
		Row r = new Row();
		r.dummy = dummy;
		for (Item c : collection.children)
			if (c.isCollection())
				r.scrolls.put(c.label, new ArrayList<>());
			else
				r.values.put(c.label, "");
		return r;
	}

	/** r without its dummy rows, as it is stored */
	Row withoutDummyRows(Row r)
	{
		Row s = r.copy();
		for (List<Row> rows : s.scrolls.values())
			rows.removeIf(c -> c.dummy);
		return s;
	}

	// message catalog: "set,number" -> text, explanation; %1, %2... are the message's arguments
	static final Map<String, String[]> catalog = new HashMap<>();
	static {
		msg(1, 4, "%1 is not allowed before the component interface is instantiated or for this object.",
			"Get or create the component interface first; only authorized methods can be called.");
		msg(1, 10, "Key %1 cannot be changed after the component interface is instantiated.",
			"Cancel the component interface and set the keys again.");
		msg(1, 16, "%1 is not a key of the component interface.",
			"Before get, create or find, only key values can be read.");
		msg(1, 56, "Property %1 is read-only.", "The value of this property cannot be changed.");
		msg(91, 2, "Component interface %1 was not found.", "Check the name of the component interface.");
		msg(91, 15, "Unknown property %1.", "The object has no property of that name.");
		msg(91, 50, "No rows exist for the specified keys.", "Check the key values or use find.");
		msg(91, 51, "A row with the specified keys already exists.", "Use get to change an existing row.");
		msg(91, 52, "No rows match the find keys.", "Use fewer or shorter find key values.");
		msg(91, 53, "The value of %1 is longer than %2 characters.", "Shorten the value.");
		msg(91, 54, "Invalid item number %1.", "Use an item number within the collection.");
		msg(91, 55, "Required property %1 has no value.", "Set the property before saving.");
		msg(91, 57, "%1 is not a valid value for %2.", "Use one of the translate values of the field.");
		msg(91, 58, "No row of %1 matches the specified keys.", "Check the key values.");
		msg(91, 59, "%1 is not effective-dated.", "Only effective-dated collections have effective rows.");
		msg(91, 60, "Unknown method %1.", "The component interface has no method of that name.");
	}

	private static void msg(int set, int num, String text, String explain)
	{
		catalog.put(set + "," + num, new String[] { text, explain });
	}

	/** catalog text of set/num, or sDefault, with %1..%n replaced by args */
	static String messageText(int set, int num, String sDefault, List<String> args)
	{
		String[] m = catalog.get(set + "," + num);
		String text = m != null ? m[0] : sDefault;
		for (int i = args.size(); i > 0; i--)
			text = text.replace("%" + i, args.get(i - 1));
		return text;
	}

	static String explainText(int set, int num)
	{
		String[] m = catalog.get(set + "," + num);
		return m != null ? m[1] : "";
	}
}
