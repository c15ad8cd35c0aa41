// Stand-in application server (stands in for the real application server domain): "PpmMonSvc"
// service, stream PpmMonSvc {int cmd}. Reply stream PpmMonSvc: cmd 3 {str monitor URL}; cmd 6
// {str GUID, str database name, str tools release}; other commands an empty stream. When the
// client's cached version of the monitor URL (CTX versions, key 53/PPM_MONITOR) is not the
// current one, an SMM.ClearList frame {int bulk 0, int 1, int 53, str PPM_MONITOR, int version}
// tells it to drop its copy.
package appserver;

import java.io.IOException;

public class PpmMonService implements ServiceHandler
{
	public void handle(Call call) throws IOException, CallError
	{
		Ctx.signedOn(call);
		Ctx ctx = Ctx.read(call);
		AppData data = call.server.data();
		int cmd = call.stream("PpmMonSvc").getInt();
		BufWriter reply = new BufWriter();
		BufWriter.Item s = reply.stream("PpmMonSvc");
		if (cmd == 3)
			s.putString(data.monitorUrl);
		else if (cmd == 6)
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
