// Stand-in application server (stands in for the real application server domain): "GetCertificate"
// service: sign on (user and password checked against the data set), log out, switch user.
// Request stream CertReq {str oprId, str pwd, str clientName, bin connect blob, str toolsRel,
// str webServer, bool logout, bool switch, [str id, pwd, token, info, lang, uniqueStreamId],
// str signonDttm}; logout and switch also carry CTX. A sign-on with an empty password is taken by
// the PS_TOKEN cookie of the browser's request (stream RequestObject) when this server issued that
// token to the user, also after the session it came with was logged out (e.g. its web session
// timed out). Reply: stream CertRep {bin certificate}, then CTX with the user's context (see
// writeContext). Wrong user/password: service error 8; locked account: application error with an
// SMM.Catalog message.
package appserver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CertificateService implements ServiceHandler
{
	private static final AtomicInteger serial = new AtomicInteger();

	public void handle(Call call) throws IOException, CallError
	{
		AppData data = call.server.data();
		BufReader.Item req = call.stream("CertReq");
		String oprId = req.getString();
		String pwd = req.getString();
		String clientName = req.getString();
		req.getBin();
		req.getString();	// tools release
		req.getString();	// web server
		boolean logout = req.getBoolean();
		boolean doSwitch = req.getBoolean();
		String[] sw = new String[6];
		if (doSwitch)
			for (int i = 0; i < sw.length; i++)
				sw[i] = req.getString();

		BufWriter reply = new BufWriter();
		if (logout) {
			Ctx ctx = Ctx.read(call);
			data.tokens.remove(ctx.authToken);
			reply.stream("CertRep").putBin(new byte[0]).end();
			call.reply(reply);
			return;
		}
		AppData.User u;
		if (doSwitch) {
			AppData.User current = Ctx.signedOn(call);
			u = data.user(sw[0]);
			boolean byToken = u != null && u.id.equalsIgnoreCase(data.tokens.get(sw[2]));
			if (u == null || !(u.password.equals(sw[1]) || byToken))
				throw CallError.service(8, "switch from " + current.id + " to " + sw[0] + " refused");
			data.tokens.remove(Ctx.read(call).authToken);
			pwd = sw[1];
		} else {
			u = data.user(oprId);
			boolean byToken = u != null && pwd.isEmpty() && u.id.equals(data.issued.get(cookie(call, "PS_TOKEN")));
			if (u == null || !(u.password.equals(pwd) || byToken))
				throw CallError.service(8, "sign on of " + oprId + " refused");
		}
		if (u.locked)
			throw Call.catalogError(1, 5, 59, "User account " + u.id + " is locked.");

		Date now = new Date();
		String signonDttm = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(now);
		int n = serial.incrementAndGet();
		String token = AuthToken.issue(u.id, u.lang, data.domainName, now, n);
		data.tokens.put(token, u.id);
		data.issued.put(token, u.id);
		byte[] cert = ("CERT|" + u.id + "|" + data.domainName + "|" + signonDttm + "|" + n).getBytes("UTF-8");

		reply.stream("CertRep").putBin(cert).end();
		BufWriter.Item ctx = reply.stream("CTX");
		ctx.putString(u.id).putString(u.lang).putString(pwd);
		ctx.putBoolean(false).putInt(0).putString("");	// password expired, days left, result doc
		ctx.putBin(cert).putString(signonDttm);
		ctx.putInt(0).putInt(0).putInt(0).putInt(0);	// trace flags
		ctx.putInt(u.timeoutMinutes).putString(token);
		ctx.putInt(0);									// user preferences
		ctx.putInt(u.permissions.size());
		for (String p : u.permissions)
			ctx.putString(p);
		ctx.putBoolean(u.psAdmin).putBoolean(u.roles.contains("Portal Administrator"));
		ctx.putInt(u.roles.size());
		for (String r : u.roles)
			ctx.putString(r);
		ctx.putBoolean(false);							// no switch pending
		ctx.putInt(u.options.size());
		for (Map.Entry<String, String> o : u.options.entrySet())
			ctx.putString(o.getKey()).putChar(o.getValue().charAt(0));
		ctx.putString(clientName + "-" + n).putBoolean(u.canSwitch);
		ctx.end();
		call.reply(reply);
	}

	/** the named cookie of the browser's request (stream RequestObject, see ICPanelService), or null */
	private static String cookie(Call call, String name) throws IOException, CallError
	{
		BufReader.Item ro = call.request().stream("RequestObject");
		if (ro == null)
			return null;
		for (int i = 0; i < 6; i++)
			ro.getString();
		ro.getInt();
		for (int n = ro.getInt(); n > 0; n--) {		// parameters
			ro.getString();
			for (int m = ro.getInt(); m > 0; m--)
				ro.getString();
		}
		for (int n = 2 * ro.getInt(); n > 0; n--)	// headers
			ro.getString();
		for (int n = ro.getInt(); n > 0; n--) {
			String c = ro.getString(), v = ro.getString();
			if (c.equals(name))
				return v;
		}
		return null;
	}
}
