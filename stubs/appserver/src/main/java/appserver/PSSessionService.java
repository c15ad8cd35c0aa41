// Stand-in application server (stands in for the real application server domain): "PSSession"
// service of component interface clients. Request stream PSSessionReq {int op, ...}, reply stream
// PSSessionReply {int 0, ...}:
//   2 get component {str name} -> str name, int n, n x str method, shape (see writeShape)
//   5 explain text {int set, int num} -> str;  6 message {int set, int num, int n, str default,
//   n-1 x str arg} -> str;  7 namespace {str name} -> int n, n x (str class, class info).
// Errors come back as an SMM.Catalog frame (style 0 = error) beside a reply stream the client reads.
package appserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PSSessionService implements ServiceHandler
{
	private final CompIntfc ci = new CompIntfc();	// its definition; the records live in PSBusComp

	public void handle(Call call) throws IOException, CallError
	{
		Ctx.signedOn(call);
		BufReader.Item req = call.stream("PSSessionReq");
		int op = req.getInt();
		BufWriter reply = new BufWriter();
		BufWriter.Item out = reply.stream("PSSessionReply").putInt(0);
		switch (op) {
		case 2: {
			String name = req.getString();
			if (!ci.name.equalsIgnoreCase(name)) {
				// the client reads the reply before the message: an empty shape under the name
				error(reply, 91, 2, name);
				out.putString(name).putInt(0).putString("").putString("");
				out.putInt(0).putInt(0).putInt(0).putInt(0).end();
				break;
			}
			out.putString(name);	// the client files the shape under the name it asked for
			out.putInt(ci.methods.size());
			for (String m : ci.methods)
				out.putString(m);
			writeShape(out);
			out.end();
			break;
		}
		case 5: {
			int set = req.getInt();
			int num = req.getInt();
			out.putString(CompIntfc.explainText(set, num)).end();
			break;
		}
		case 6: {
			int set = req.getInt();
			int num = req.getInt();
			int n = req.getInt();
			String sDefault = req.getString();
			List<String> args = new ArrayList<>();
			for (int i = 1; i < n; i++)
				args.add(req.getString());
			out.putString(CompIntfc.messageText(set, num, sDefault, args)).end();
			break;
		}
		case 7: {
			// namespace "CompIntfc" describes the component interface; other namespaces are empty
			if (!"CompIntfc".equalsIgnoreCase(req.getString())) {
				out.putInt(0).end();
				break;
			}
			out.putInt(1).putString(ci.name);
			writeClassInfo(out);
			out.end();
			break;
		}
		default:
			throw CallError.service(10, "PSSession: unknown request " + op);
		}
		call.reply(reply);
	}

	/**
	 * str BC name, str market, the property items, then the get, create and find key items; each
	 * list is int n + n items: str label, str record, str field, int access, int OA type, int scroll
	 * number, int 0 (field) or 1 (collection, followed by its own item list).
	 */
	private void writeShape(BufWriter.Item out) throws IOException
	{
		out.putString(ci.name).putString(ci.market);
		writeItems(out, ci.props);
		writeItems(out, ci.getKeys);
		writeItems(out, ci.createKeys);
		writeItems(out, ci.findKeys);
	}

	private static void writeItems(BufWriter.Item out, List<CompIntfc.Item> items) throws IOException
	{
		out.putInt(items.size());
		for (CompIntfc.Item i : items) {
			out.putString(i.label).putString(i.rec).putString(i.field);
			out.putInt(i.access).putInt(i.oaType).putInt(i.scrollNumber);
			out.putInt(i.isCollection() ? 1 : 0);
			if (i.isCollection())
				writeItems(out, i.children);
		}
	}

	/**
	 * int n, n x (str property, type, int read-only); int n, n x (str method, result type, int
	 * argc, argc x type). A type is int variant type (0 = none) + str class name.
	 */
	private void writeClassInfo(BufWriter.Item out) throws IOException
	{
		out.putInt(ci.props.size());
		for (CompIntfc.Item i : ci.props) {
			out.putString(i.label);
			if (i.isCollection())
				out.putInt(9).putString(ci.name + "_" + i.label + "Collection");
			else
				out.putInt(4).putString("");
			out.putInt(i.access == 2 ? 1 : 0);
		}
		out.putInt(ci.methods.size());
		for (String m : ci.methods) {
			out.putString(m);
			if (m.equals("find"))
				out.putInt(9).putString(ci.name + "Collection").putInt(0);
			else if (m.equals("CountPhones"))
				out.putInt(2).putString("").putInt(1).putInt(4).putString("");
			else
				out.putInt(1).putString("").putInt(0);
		}
	}

	/** an SMM.Catalog error frame with the catalog text of set/num */
	static void error(BufWriter reply, int set, int num, String... args) throws IOException
	{
		String text = CompIntfc.messageText(set, num, "Error " + set + "," + num, java.util.Arrays.asList(args));
		BufWriter.Item f = reply.frame("SMM.Catalog");
		f.stream("").putInt(0).putInt(set).putInt(num).putString(text).putString("").end();
		f.end();
	}
}
