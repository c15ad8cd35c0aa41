// Stand-in application server (stands in for the real application server domain): "PpmMonSvc"
// service, stream PpmMonSvc {int cmd}. Reply stream PpmMonSvc: cmd 1 {int unique prefix: the next of
// a counter, never handed out twice by this server}; cmd 3 {str monitor URL}; cmd 4 {int n, n str:
// the PPMI URLs of the system's monitors, data key monitor.ppmiurls, comma separated}; cmd 6
// {str GUID, str database name, str tools release}; other commands an empty stream. When the
// client's cached version of the monitor URL (CTX versions, key 53/PPM_MONITOR) is not the
// current one, an SMM.ClearList frame {int bulk 0, int 1, int 53, str PPM_MONITOR, int version}
// tells it to drop its copy.
package appserver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PpmMonService implements ServiceHandler
{
	private final AtomicInteger prefixes = new AtomicInteger();

	public void handle(Call call) throws IOException, CallError
	{
		Ctx.signedOn(call);
		Ctx ctx = Ctx.read(call);
		AppData data = call.server.data();
		int cmd = call.stream("PpmMonSvc").getInt();
		BufWriter reply = new BufWriter();
		BufWriter.Item s = reply.stream("PpmMonSvc");
		if (cmd == 1)
			s.putInt(prefixes.incrementAndGet());
		else if (cmd == 3)
			s.putString(data.monitorUrl);
		else if (cmd == 4) {
			List<String> urls = AppData.list(data.props.getProperty("monitor.ppmiurls", ""));
			s.putInt(urls.size());
			for (String url : urls)
				s.putString(url);
		} else if (cmd == 6)
			s.putString(data.props.getProperty("system.guid", ""))
				.putString(data.props.getProperty("system.dbname", ""))
				.putString(data.props.getProperty("tools.rel", ""));
		s.end();
		Integer have = ctx.versions.get("53/PPM_MONITOR");
		if (have == null || have.intValue() != data.monitorUrlVersion) {
			BufWriter.Item f = reply.frame("SMM.ClearList");
			f.stream("").putInt(0).putInt(1).putInt(53).putString("PPM_MONITOR").putInt(data.monitorUrlVersion).end();
			f.end();
		}
		call.reply(reply);
	}
}
