// Stand-in application server (stands in for the real application server domain): "StmChgPswd"
// service: request StmChPswd {str new password}. A password shorter than password.minlength, without
// a digit, or equal to the current one is refused with return code 23; otherwise it becomes the
// signed-on user's password.
package appserver;

import java.io.IOException;

public class ChangePasswordService implements ServiceHandler
{
	public void handle(Call call) throws IOException, CallError
	{
		AppData.User u = Ctx.signedOn(call);
		String pwd = call.stream("StmChPswd").getString();
		int min = Integer.parseInt(call.server.data().props.getProperty("password.minlength", "4"));
		boolean valid = pwd.length() >= min && pwd.chars().anyMatch(Character::isDigit) && !pwd.equals(u.password);
		if (valid)
			u.password = pwd;
		call.reply(new BufWriter().returnCode(valid ? 0 : 23));
	}
}
