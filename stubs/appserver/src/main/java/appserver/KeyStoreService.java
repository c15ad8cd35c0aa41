// Stand-in application server (stands in for the real application server domain): "KeyStore"
// service over the server's key store file (keystore.file, PKCS#12). Request KeyStoreRequest
// {int cmd}. Reply KeyStoreReply: cmd 0 {int n, n x bin DER} of the trusted certificates;
// cmd 1 {int 1, bin DER certificate, bin PKCS#8 key} of the first key entry, or {int 0}.
package appserver;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeyStoreService implements ServiceHandler
{
	public void handle(Call call) throws IOException, CallError
	{
		Ctx.signedOn(call);
		int cmd = call.stream("KeyStoreRequest").getInt();
		AppData data = call.server.data();
		char[] pw = data.props.getProperty("keystore.password", "").toCharArray();
		BufWriter reply = new BufWriter();
		BufWriter.Item s = reply.stream("KeyStoreReply");
		try (InputStream in = data.resource(data.props.getProperty("keystore.file", "keystore.p12"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pw);
			List<String> aliases = new ArrayList<>(Collections.list(ks.aliases()));
			Collections.sort(aliases);
			if (cmd == 0) {
				List<Certificate> certs = new ArrayList<>();
				for (String a : aliases)
					if (ks.isCertificateEntry(a))
						certs.add(ks.getCertificate(a));
				s.putInt(certs.size());
				for (Certificate c : certs)
					s.putBin(c.getEncoded());
			} else if (cmd == 1) {
				String alias = null;
				for (String a : aliases)
					if (alias == null && ks.isKeyEntry(a))
						alias = a;
				if (alias == null)
					s.putInt(0);
				else {
					Key key = ks.getKey(alias, pw);
					s.putInt(1).putBin(ks.getCertificate(alias).getEncoded()).putBin(key.getEncoded());
				}
			} else
				throw CallError.service(10, "KeyStore: unknown command " + cmd);
		} catch (IOException | CallError e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("key store: " + e, e);
		}
		s.end();
		call.reply(reply);
	}
}
