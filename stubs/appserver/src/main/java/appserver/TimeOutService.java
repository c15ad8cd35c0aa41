// Stand-in application server (stands in for the real application server domain): "StmGetTimeOut"
// service: request GetTimeOutReq {str oprId}, reply GetTimeOutRep {int minutes} from the user's data.
package appserver;

import java.io.IOException;

public class TimeOutService implements ServiceHandler
{
	public void handle(Call call) throws IOException, CallError
	{
		Ctx.signedOn(call);
		AppData.User u = call.server.data().user(call.stream("GetTimeOutReq").getString());
		if (u == null)
			throw Call.catalogError(1, 5, 51, "Unknown user.");
		BufWriter reply = new BufWriter();
		reply.stream("GetTimeOutRep").putInt(u.timeoutMinutes).end();
		call.reply(reply);
	}
}
