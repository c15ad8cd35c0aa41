// Stand-in application server (stands in for the real application server domain): "GetContentObj"
// (style sheets, scripts, html) and "GetAppImages" (images). Request stream <service> {int n, n ×
// (str name, str language, str form, int version, str format, short object type, short content
// type, str keys)}; reply <service>Rep {int n, n × (int version, bin data, and for GetContentObj
// str text)}. The content is content.<NAME> of the data set (text; for images the bytes of the
// resource it names), else a style sheet or script comment naming the object. The version asked for
// is the one sent.
package appserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ContentService implements ServiceHandler
{
	public void handle(Call call) throws IOException, CallError
	{
		Ctx.signedOn(call);
		AppData data = call.server.data();
		boolean images = call.service.equals("GetAppImages");
		BufReader.Item req = call.stream(call.service);
		int n = req.getInt();
		BufWriter reply = new BufWriter();
		BufWriter.Item rep = reply.stream(call.service + "Rep").putInt(n);
		for (int i = 0; i < n; i++) {
			String name = req.getString();
			req.getString();
			req.getString();
			int version = req.getInt();
			String format = req.getString();
			req.getShort();
			req.getShort();
			req.getString();
			String content = data.props.getProperty("content." + name);
			rep.putInt(version);
			if (images) {
				byte[] bytes = new byte[0];
				if (content != null)
					try (InputStream in = data.resource(content)) {
						if (in != null)
							bytes = in.readAllBytes();
					}
				rep.putBin(bytes);
			} else {
				String text = content != null ? content : "/* " + name + " version " + version + " (" + format + ") */";
				rep.putBin(new byte[0]).putString(text);
			}
		}
		rep.end();
		call.reply(reply);
	}
}
