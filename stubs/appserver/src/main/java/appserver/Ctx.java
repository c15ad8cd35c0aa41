// Stand-in application server (stands in for the real application server domain): the CTX stream
// every service request carries first (user, password, language, certificate, trace flags,
// formatting options, sign-on time, versions of the client's cached objects, auth token), and the
// check that the request comes from a signed-on session.
package appserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Ctx
{
	public String acceptLang, clientName, oprId, pswd, langCd, signonDttm, authToken;
	public boolean pwdExpired;
	public byte[] cert;
	public int traceSQL, tracePC, tracePPR, tracePIA;
	/** "type/key" -> version of the objects the client has cached */
	public final Map<String, Integer> versions = new LinkedHashMap<>();

	public static Ctx read(Call call) throws IOException, CallError
	{
		BufReader.Item s = call.stream("CTX");
		Ctx c = new Ctx();
		c.acceptLang = s.getString();
		c.clientName = s.getString();
		c.oprId = s.getString();
		c.pswd = s.getString();
		c.langCd = s.getString();
		c.pwdExpired = s.getBoolean();
		c.cert = s.getBin();
		c.traceSQL = s.getInt();
		c.tracePC = s.getInt();
		c.tracePPR = s.getInt();
		c.tracePIA = s.getInt();
		if (s.getInt() != 0) {	// formatting work fields
			s.getShort();
			for (int i = 0; i < 4; i++)
				s.getInt();
			for (int i = 0; i < 9; i++)
				s.getString();
			int n = s.getInt();
			for (int i = 0; i < n; i++) {
				s.getString();
				s.getString();
			}
		}
		c.signonDttm = s.getString();
		int n = s.getInt();
		for (int i = 0; i < n; i++) {
			int type = s.getInt();
			String key = s.getString();
			c.versions.put(type + "/" + key, s.getInt());
		}
		c.authToken = s.getString();
		return c;
	}

	/** the signed-on user of this request; refused (application error 1) when the session is gone */
	public static AppData.User signedOn(Call call) throws IOException, CallError
	{
		Ctx c = read(call);
		AppData.User u = call.server.data().signedOn(c.authToken);
		if (u == null || !u.id.equalsIgnoreCase(c.oprId))
			throw Call.catalogError(1, 146, 34, "Your session has expired or was ended; sign on again.");
		return u;
	}
}
