// Stand-in application server (stands in for the real application server domain):
// "GetBOEReportInfo" service, where the report server keeps a report instance. Request stream
// GetBOEReportInfo {str userId, str reportInstance}; reply GetBOEReportInfoRep {str logon token of
// the user for the report server, str report server (boe.cms), str the report server's instance
// (report.<instance>.boe)}. An instance without one, or a user without the report's role, is a
// service error.
package appserver;

import java.io.IOException;
import java.util.List;

public class BOEReportService implements ServiceHandler
{
	public void handle(Call call) throws IOException, CallError
	{
		Ctx.signedOn(call);
		AppData data = call.server.data();
		BufReader.Item req = call.stream("GetBOEReportInfo");
		AppData.User u = data.user(req.getString());
		String instance = req.getString();
		List<String> report = AppData.list(data.props.getProperty("report." + instance));
		String boe = data.props.getProperty("report." + instance + ".boe");
		if (boe == null || u == null || report.isEmpty() || !u.roles.contains(report.get(0)))
			throw CallError.service(10, "GetBOEReportInfo: no report server instance " + instance + " for this user");
		BufWriter reply = new BufWriter();
		reply.stream("GetBOEReportInfoRep").putString(u.id + "@" + data.domainName + ":" + instance)
			.putString(data.props.getProperty("boe.cms", "")).putString(boe).end();
		call.reply(reply);
	}
}
