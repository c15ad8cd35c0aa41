package psft.pt8.pshttp;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A key store held in memory, filled from what the application server handed out (root
 * certificates and the node's client certificate), so it works without a connection to it.
 */
public class DisconnectedKeyStoreImpl implements PSKeyStore
{
	private final X509Certificate[] trusted;
	// type + "/" + alias -> Object[] {X509Certificate, PrivateKey}
	private final Map keys = new HashMap();

	/**
	 * @param certs the trusted root certificates (java.security.cert.X509Certificate)
	 */
	public DisconnectedKeyStoreImpl(Vector certs)
	{
		trusted = new X509Certificate[certs == null ? 0 : certs.size()];
		for (int i = 0; i < trusted.length; i++)
			trusted[i] = (X509Certificate) certs.get(i);
	}

	/**
	 * Files a client certificate (DER bytes) and its private key (PKCS#8 DER bytes) under type and
	 * alias. Bytes that do not parse are refused with GeneralSecurityException.
	 */
	public synchronized void addCertificateKey(String type, String alias, byte[] cert, byte[] pk)
		throws GeneralSecurityException
	{
		if (cert == null || pk == null)
			throw new KeyStoreException("Certificate or key missing for " + type + "/" + alias);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
		String alg = c.getPublicKey().getAlgorithm();
		PrivateKey key = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(pk));
		keys.put(type + "/" + alias, new Object[] {c, key});
	}

	public X509Certificate[] getTrustedCertificates()
	{
		return (X509Certificate[]) trusted.clone();
	}

	public synchronized X509Certificate getCertificate(String type, String alias)
	{
		Object[] entry = (Object[]) keys.get(type + "/" + alias);
		return (entry == null) ? null : (X509Certificate) entry[0];
	}

	/**
	 * Keys are held already decoded, so no password is asked for them.
	 */
	public synchronized PrivateKey getPrivateKey(String type, String alias, String password)
		throws GeneralSecurityException
	{
		Object[] entry = (Object[]) keys.get(type + "/" + alias);
		if (entry == null)
			throw new KeyStoreException("No certificate key " + type + "/" + alias);
		return (PrivateKey) entry[1];
	}
}
