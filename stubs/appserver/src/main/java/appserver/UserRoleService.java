// Stand-in application server (stands in for the real application server domain): "CheckUserRole"
// service. Request stream CheckUserRole {str userId, str role}; reply CheckUserRoleRep {str "Y" when
// the user of the data set has the role, else "N"}.
package appserver;

import java.io.IOException;

public class UserRoleService implements ServiceHandler
{
	public void handle(Call call) throws IOException, CallError
	{
		Ctx.signedOn(call);
		BufReader.Item req = call.stream("CheckUserRole");
		AppData.User u = call.server.data().user(req.getString());
		String role = req.getString();
		BufWriter reply = new BufWriter();
		reply.stream("CheckUserRoleRep").putString(u != null && u.roles.contains(role) ? "Y" : "N").end();
		call.reply(reply);
	}
}
