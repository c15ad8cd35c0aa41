// Stand-in application server (stands in for the real application server domain): "CheckRptAuth"
// and "CheckAttAuth" services, whether a user may see a report instance (its output) or its
// attachments. Request stream <service> {str userId, str reportInstance}; reply <service>Rep
// {str report directory, "" when the user may not see it; str output format}. Data:
// report.<instance>=role allowed, output format; the directory is /psreports/<domain>/<instance>.
// An unknown instance is a service error.
package appserver;

import java.io.IOException;
import java.util.List;

public class ReportAuthService implements ServiceHandler
{
	public void handle(Call call) throws IOException, CallError
	{
		Ctx.signedOn(call);
		BufReader.Item req = call.stream(call.service);
		AppData.User u = call.server.data().user(req.getString());
		String instance = req.getString();
		List<String> report = AppData.list(call.server.data().props.getProperty("report." + instance));
		if (report.size() < 2)
			throw CallError.service(10, call.service + ": no report instance " + instance);
		boolean allowed = u != null && u.roles.contains(report.get(0));
		BufWriter reply = new BufWriter();
		reply.stream(call.service + "Rep").putString(allowed ? "/psreports/" + call.server.data().domainName + "/" + instance : "")
			.putString(report.get(1)).end();
		call.reply(reply);
	}
}
