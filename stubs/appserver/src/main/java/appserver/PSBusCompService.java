// Stand-in application server (stands in for the real application server domain): "PSBusComp"
// service, the calls of one component interface (CompIntfc). Request streams: BCPprState and
// BCPprData (echo of the last reply's, ops 3-8), PcmObjects, PcmGlobals, BCReq {int op, str BC
// name, int suspend formatting, int dummy rows, int stop on first error, then per op:
//   0 find: keys;  1 get / 2 create: int history, int edit history, keys;  3 save / 4 set:
//   changes;  5 method: changes, str name, int n, n x value;  6 current row: context;
//   7 effective row: context, str date, int seq;  8 row by keys: context, int n, n x value;
//   9 field info: str record, str field}.
// keys = int n, n x (str NAME, value); value = int tag (1 bool, 2 int, 3 double, 4 string) + value;
// changes = int n, n x (int type 0 set / 1 insert / 2 delete, context, [set: str property, str
// record, str field, value]); context = int level, (level+1) x (int scroll, int row).
// Reply: PcmGlobals, PcmObjects, BCReply {int 0, then 0: int n, int nKeys, n x nKeys x (str key,
// value); 1-4: buffer; 5: value, buffer; 6-8: int row, buffer; 9: str long label, str short label,
// int type, int format, int use-edit, int length, int decimals} and for 1-8 BCPprState {str BC
// name} and BCPprData {the working record, echoed back by the client}. buffer = int rows, int 0, then for each property
// and each row its string value (tag 4) or, for a collection, the buffer of the row's child rows.
// Errors: an SMM.Catalog frame (style 0); get, create and save then send no BCReply.
package appserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PSBusCompService implements ServiceHandler
{
	private final CompIntfc ci = new CompIntfc();

	/** a refusal with its catalog message */
	static class Refused extends Exception
	{
		final int set, num;
		final String[] args;

		Refused(int set, int num, String... args)
		{
			this.set = set;
			this.num = num;
			this.args = args;
		}
	}

	public void handle(Call call) throws IOException, CallError
	{
		Ctx.signedOn(call);
		BufReader.Item req = call.stream("BCReq");
		int op = req.getInt();
		String bcName = req.getString();
		req.getInt();	// suspend formatting: values are sent as stored either way
		boolean dummyRows = req.getInt() != 0;
		req.getInt();	// stop on first error: the first error always stops the call
		if (!ci.name.equalsIgnoreCase(bcName))
			throw CallError.service(10, "PSBusComp: unknown component interface " + bcName);

		BufWriter reply = new BufWriter();
		reply.stream("PcmGlobals").end();
		reply.stream("PcmObjects").end();
		BufWriter.Item out = reply.stream("BCReply").putInt(0);
		synchronized (ci) {
			try {
				switch (op) {
				case 0:
					find(req, out);
					break;
				case 1:
				case 2: {
					req.getInt();	// history rows: the record has no effective-dated rows
					req.getInt();
					String id = key(req, op == 1 ? ci.getKeys : ci.createKeys);
					CompIntfc.Row work;
					if (op == 1) {
						CompIntfc.Row stored = ci.store.get(id);
						if (stored == null)
							throw new Refused(91, 50);
						work = stored.copy();
					} else {
						if (ci.store.containsKey(id))
							throw new Refused(91, 51);
						work = ci.newRecord(id);
					}
					if (dummyRows)
						ci.addDummyRows(work, ci.props);
					writeResult(reply, out, work);
					break;
				}
				case 3: {
					CompIntfc.Row work = readWork(call);
					applyChanges(req, work);
					checkRequired(work, ci.props);
					ci.store.put(work.values.get("CUST_ID"), ci.withoutDummyRows(work));
					writeResult(reply, out, work);
					break;
				}
				case 4: {
					CompIntfc.Row work = readWork(call);
					applyChanges(req, work);
					writeResult(reply, out, work);
					break;
				}
				case 5: {
					CompIntfc.Row work = readWork(call);
					applyChanges(req, work);
					String method = req.getString();
					List<Object> args = readValues(req);
					if (!method.equalsIgnoreCase("CountPhones"))
						throw new Refused(91, 60, method);
					String type = args.isEmpty() ? "" : String.valueOf(args.get(0));
					int n = 0;
					for (CompIntfc.Row p : work.scrolls.get("PHONES"))
						if (!p.dummy && (type.isEmpty() || type.equalsIgnoreCase(p.values.get("PHONE_TYPE"))))
							n++;
					out.putInt(2).putInt(n);
					writeResult(reply, out, work);
					break;
				}
				case 6:
				case 7:
				case 8: {
					CompIntfc.Row work = readWork(call);
					Scroll s = scroll(readContext(req), work);
					if (op != 8)
						throw new Refused(91, 59, s.item.label);
					// the values are those of the collection's key fields, in order
					List<Object> keys = readValues(req);
					List<String> keyFields = new ArrayList<>();
					for (CompIntfc.Item i : s.item.children)
						if (!i.isCollection() && (ci.field(i).useEdit & CompIntfc.KEY) != 0)
							keyFields.add(i.label);
					int found = -1;
					for (int r = 0; r < s.rows.size() && found < 0 && keys.size() <= keyFields.size(); r++) {
						boolean match = true;
						for (int k = 0; k < keys.size(); k++)
							match &= text(keys.get(k)).equalsIgnoreCase(s.rows.get(r).values.get(keyFields.get(k)));
						if (match)
							found = r;
					}
					if (found < 0)
						throw new Refused(91, 58, s.item.label);
					out.putInt(found);
					writeResult(reply, out, work);
					break;
				}
				case 9: {
					String rec = req.getString();
					String field = req.getString();
					CompIntfc.Field f = ci.dictionary.get(rec + "." + field);
					if (f == null)
						throw new Refused(91, 15, rec + "." + field);
					out.putString(f.longName).putString(f.shortName).putInt(0).putInt(0);
					out.putInt(f.useEdit).putInt(f.length).putInt(0).end();
					break;
				}
				default:
					throw CallError.service(10, "PSBusComp: unknown request " + op);
				}
			} catch (Refused e) {
				PSSessionService.error(reply, e.set, e.num, e.args);
				// calls whose client reads the reply get a complete one; get, create and save none
				if (op != 1 && op != 2 && op != 3)
					completeReply(call, reply, out, op);
			}
		}
		call.reply(reply);
	}

	/** a collection reached through a context: its item and the rows of its parent row */
	static class Scroll
	{
		CompIntfc.Item item;
		List<CompIntfc.Row> rows;
	}

	/** the BCReply of a refused call that the client reads in full (values are not used) */
	private void completeReply(Call call, BufWriter reply, BufWriter.Item out, int op) throws IOException
	{
		if (op == 0) {
			out.putInt(0).putInt(0).end();
			return;
		}
		if (op == 9) {
			out.putString("").putString("").putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).end();
			return;
		}
		CompIntfc.Row work;
		try {
			work = readWork(call);
		} catch (CallError e) {
			throw new IOException(e.getMessage());
		}
		if (op == 5)
			out.putInt(4).putString("");
		else if (op != 4)
			out.putInt(0);
		writeResult(reply, out, work);
	}

	/** the get/create key values, joined into the store key */
	private String key(BufReader.Item req, List<CompIntfc.Item> keys) throws IOException, Refused
	{
		Map<String, Object> given = readKeys(req);
		StringBuilder id = new StringBuilder();
		for (CompIntfc.Item k : keys) {
			Object v = given.get(k.label);
			if (v == null || String.valueOf(v).isEmpty())
				throw new Refused(91, 55, k.label);
			id.append(id.length() > 0 ? "|" : "").append(String.valueOf(v).toUpperCase());
		}
		return id.toString();
	}

	private static Map<String, Object> readKeys(BufReader.Item req) throws IOException
	{
		Map<String, Object> keys = new java.util.LinkedHashMap<>();
		int n = req.getInt();
		for (int i = 0; i < n; i++) {
			String name = req.getString().toUpperCase();
			keys.put(name, readValue(req));
		}
		return keys;
	}

	/** find: every record whose values start with the given find key values, ignoring case */
	private void find(BufReader.Item req, BufWriter.Item out) throws IOException, Refused
	{
		Map<String, Object> keys = readKeys(req);
		List<CompIntfc.Row> found = new ArrayList<>();
		for (CompIntfc.Row r : ci.store.values()) {
			boolean match = true;
			for (CompIntfc.Item k : ci.findKeys) {
				Object v = keys.get(k.label);
				if (v != null && !r.values.get(k.label).toUpperCase().startsWith(String.valueOf(v).toUpperCase()))
					match = false;
			}
			if (match)
				found.add(r);
		}
		if (found.isEmpty())
			throw new Refused(91, 52);
		out.putInt(found.size()).putInt(ci.getKeys.size());
		for (CompIntfc.Row r : found)
			for (CompIntfc.Item k : ci.getKeys)
				out.putString(k.label).putInt(4).putString(r.values.get(k.label));
		out.end();
	}

	private static Object readValue(BufReader.Item req) throws IOException
	{
		int tag = req.getInt();
		switch (tag) {
		case 1:
			return req.getInt() != 0;
		case 2:
			return (long) req.getInt();
		case 3: {
			long bits = 0;
			for (int i = 0; i < 4; i++)
				bits = (bits << 16) | (req.getShort() & 0xFFFF);
			return Double.longBitsToDouble(bits);
		}
		case 4:
			return req.getString();
		default:
			throw new IOException("unknown value tag " + tag);
		}
	}

	private static List<Object> readValues(BufReader.Item req) throws IOException
	{
		List<Object> l = new ArrayList<>();
		int n = req.getInt();
		for (int i = 0; i < n; i++)
			l.add(readValue(req));
		return l;
	}

	private static String text(Object v)
	{
		if (v instanceof Boolean)
			return (Boolean) v ? "Y" : "N";
		return String.valueOf(v);
	}

	private static int[][] readContext(BufReader.Item req) throws IOException
	{
		int level = req.getInt();
		int[][] ctx = new int[level + 1][2];
		for (int i = 0; i <= level; i++) {
			ctx[i][0] = req.getInt();
			ctx[i][1] = req.getInt();
		}
		return ctx;
	}

	/** the collection a context of level >= 1 names: its item and the rows of its parent row */
	private Scroll scroll(int[][] ctx, CompIntfc.Row top) throws Refused
	{
		if (ctx.length < 2)
			throw new Refused(91, 15, "scroll " + ctx[0][0]);
		List<CompIntfc.Item> items = ci.props;
		CompIntfc.Row row = top;
		Scroll s = new Scroll();
		for (int level = 1; level < ctx.length; level++) {
			s.item = null;
			for (CompIntfc.Item i : items)
				if (i.isCollection() && i.scrollNumber == ctx[level][0])
					s.item = i;
			if (s.item == null)
				throw new Refused(91, 15, "scroll " + ctx[level][0]);
			s.rows = row.scrolls.get(s.item.label);
			if (level + 1 < ctx.length)
				row = rowAt(s, ctx[level][1]);
			items = s.item.children;
		}
		return s;
	}

	private static CompIntfc.Row rowAt(Scroll s, int r) throws Refused
	{
		if (r < 0 || r >= s.rows.size())
			throw new Refused(91, 54, s.item.label + "(" + (r + 1) + ")");
		return s.rows.get(r);
	}

	/** applies the queued changes in order; any refusal leaves the record as it was */
	private void applyChanges(BufReader.Item req, CompIntfc.Row top) throws IOException, Refused
	{
		CompIntfc.Row work = top.copy();
		int n = req.getInt();
		for (int c = 0; c < n; c++) {
			int type = req.getInt();
			int[][] ctx = readContext(req);
			if (type == 0) {
				String prop = req.getString();
				req.getString();	// record and field: the property name is enough here
				req.getString();
				Object value = readValue(req);
				CompIntfc.Row row = work;
				List<CompIntfc.Item> items = ci.props;
				if (ctx.length > 1) {
					Scroll s = scroll(ctx, work);
					row = rowAt(s, ctx[ctx.length - 1][1]);
					items = s.item.children;
				}
				CompIntfc.Item item = CompIntfc.item(items, prop);
				if (item == null || item.isCollection())
					throw new Refused(91, 15, prop);
				if (item.access == 2)
					throw new Refused(1, 56, item.label);
				String v = text(value);
				CompIntfc.Field f = ci.field(item);
				if (v.length() > f.length)
					throw new Refused(91, 53, item.label, String.valueOf(f.length));
				if (f.values != null && !v.isEmpty() && !java.util.Arrays.asList(f.values).contains(v.toUpperCase()))
					throw new Refused(91, 57, v, item.label);
				row.values.put(item.label, f.values != null ? v.toUpperCase() : v);
				row.dummy = false;
			} else {
				Scroll s = scroll(ctx, work);
				int r = ctx[ctx.length - 1][1];
				if (type == 1) {
					// the new row goes after the given one (no collection here is effective-dated)
					CompIntfc.Row added = ci.blankRow(s.item, false);
					s.rows.add(Math.min(r + 1, s.rows.size()), added);
				} else {
					rowAt(s, r);
					s.rows.remove(r);
				}
			}
		}
		top.values.clear();
		top.values.putAll(work.values);
		top.scrolls.clear();
		top.scrolls.putAll(work.scrolls);
	}

	/** every required field of the record and of its saved rows has a value */
	private void checkRequired(CompIntfc.Row row, List<CompIntfc.Item> items) throws Refused
	{
		for (CompIntfc.Item i : items) {
			if (i.isCollection()) {
				for (CompIntfc.Row c : row.scrolls.get(i.label))
					if (!c.dummy)
						checkRequired(c, i.children);
			} else if ((ci.field(i).useEdit & CompIntfc.REQUIRED) != 0 && row.values.get(i.label).isEmpty())
				throw new Refused(91, 55, i.label);
		}
	}

	/** the working record (the client's component data between calls) as the last reply gave it */
	private CompIntfc.Row readWork(Call call) throws IOException, CallError
	{
		if (!ci.name.equals(call.stream("BCPprState").getString()))
			throw CallError.service(10, "PSBusComp: state of another component interface");
		return readRow(call.stream("BCPprData"), ci.props);
	}

	private static CompIntfc.Row readRow(BufReader.Item in, List<CompIntfc.Item> items) throws IOException
	{
		CompIntfc.Row r = new CompIntfc.Row();
		r.dummy = in.getBoolean();
		for (CompIntfc.Item i : items) {
			if (i.isCollection()) {
				List<CompIntfc.Row> rows = new ArrayList<>();
				int n = in.getInt();
				for (int k = 0; k < n; k++)
					rows.add(readRow(in, i.children));
				r.scrolls.put(i.label, rows);
			} else
				r.values.put(i.label, in.getString());
		}
		return r;
	}

	private static void writeRow(BufWriter.Item out, CompIntfc.Row r, List<CompIntfc.Item> items) throws IOException
	{
		out.putBoolean(r.dummy);
		for (CompIntfc.Item i : items) {
			if (i.isCollection()) {
				List<CompIntfc.Row> rows = r.scrolls.get(i.label);
				out.putInt(rows.size());
				for (CompIntfc.Row c : rows)
					writeRow(out, c, i.children);
			} else
				out.putString(r.values.get(i.label));
		}
	}

	/** the buffer (ends BCReply), then BCPprState and BCPprData */
	private void writeResult(BufWriter reply, BufWriter.Item out, CompIntfc.Row work) throws IOException
	{
		List<CompIntfc.Row> top = new ArrayList<>();
		top.add(work);
		writeLevel(out, top, ci.props);
		out.end();
		reply.stream("BCPprState").putString(ci.name).end();
		BufWriter.Item data = reply.stream("BCPprData");
		writeRow(data, work, ci.props);
		data.end();
	}

	private static void writeLevel(BufWriter.Item out, List<CompIntfc.Row> rows, List<CompIntfc.Item> items) throws IOException
	{
		out.putInt(rows.size()).putInt(0);
		for (CompIntfc.Item i : items)
			for (CompIntfc.Row r : rows)
				if (i.isCollection())
					writeLevel(out, r.scrolls.get(i.label), i.children);
				else
					out.putInt(4).putString(r.values.get(i.label));
	}
}
