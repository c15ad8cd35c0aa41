// Stand-in for weblogic.security.X509, the certificate type WebLogic puts in the request
// attribute javax.net.ssl.peer_certificates: it holds the DER bytes of the certificate.
package weblogic.security;

public class X509 {

	private final byte[] der;

	public X509(byte[] der) {
		this.der = der;
	}

	public byte[] getBytes() {
		return der;
	}
}
