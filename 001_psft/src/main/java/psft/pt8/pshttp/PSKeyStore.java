package psft.pt8.pshttp;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Certificates an HTTPS connection of PSHttpFactory trusts, and the client certificate keys it
 * may present, each filed under a type (e.g. "NODE") and an alias.
 */
public interface PSKeyStore
{
	X509Certificate[] getTrustedCertificates();

	/** The certificate filed under type and alias, or null. */
	X509Certificate getCertificate(String type, String alias);

	/** The private key of that certificate; refused when there is none or the password fails. */
	PrivateKey getPrivateKey(String type, String alias, String password) throws GeneralSecurityException;
}
