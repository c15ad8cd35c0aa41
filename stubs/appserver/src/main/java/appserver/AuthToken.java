// Stand-in application server (stands in for the real application server domain): builds the
// PS_TOKEN auth token of a sign-on: base64 of a buffer holding stream "data" {bin zlib(20-byte
// header, then strings user id, language, issuing domain, issued on "YYYY-MM-DD-hh.mm.ss.ffffff")}.
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.zip.Deflater;

public class AuthToken
{
	public static String issue(String oprId, String lang, String issuedBy, Date when, int serial) throws IOException
	{
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(raw);
		d.writeInt(0);				// header: length, byte order, version, serial, flags
		d.writeInt(0x01020304);
		d.writeInt(700);
		d.writeInt(serial);
		d.writeInt(0);
		BufWriter.writeString(d, oprId);
		BufWriter.writeString(d, lang);
		BufWriter.writeString(d, issuedBy);
		BufWriter.writeString(d, new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(when)
			+ String.format(".%06d", (when.getTime() % 1000) * 1000));
		byte[] plain = raw.toByteArray();
		plain[0] = (byte) (plain.length >>> 24);
		plain[1] = (byte) (plain.length >>> 16);
		plain[2] = (byte) (plain.length >>> 8);
		plain[3] = (byte) plain.length;
		Deflater z = new Deflater();
		z.setInput(plain);
		z.finish();
		byte[] out = new byte[plain.length + 64];
		int n = z.deflate(out);
		z.end();
		byte[] packed = new byte[n];
		System.arraycopy(out, 0, packed, 0, n);
		BufWriter b = new BufWriter();
		b.stream("data").putBin(packed).end();
		return Base64.getEncoder().encodeToString(b.toBytes());
	}
}
