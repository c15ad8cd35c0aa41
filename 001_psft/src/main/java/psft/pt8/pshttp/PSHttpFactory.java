package psft.pt8.pshttp;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes PSHttp requests that share one proxy setting and, for https URLs, one SSL setup: the
 * certificates of the PSKeyStore are trusted and the chosen certificate key is presented to the
 * server.
 */
public class PSHttpFactory
{
	private static PrintStream debugStream = null;

	private Proxy proxy = Proxy.NO_PROXY;
	private PSKeyStore keyStore = null;
	private SSLSocketFactory sslFactory = null;

	public PSHttpFactory()
	{
	}

	/** Failed requests are reported on this stream; null reports nothing. */
	public static void setDebugStream(PrintStream out)
	{
		debugStream = out;
	}

	static void debug(String msg)
	{
		PrintStream out = debugStream;
		if (out != null)
			out.println("PSHttp: " + msg);
	}

	public void setProxy(String host, int port)
	{
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	/**
	 * https requests trust the key store's certificates from now on.
	 */
	public void setKeyStore(PSKeyStore keyStore) throws GeneralSecurityException
	{
		this.keyStore = keyStore;
		sslFactory = buildFactory(null, null, null);
	}

	/**
	 * https requests present the certificate filed under type and alias in the key store. Refused
	 * when no key store is set or it holds no such key.
	 */
	public void setCertificateKey(String type, String alias, String password) throws GeneralSecurityException
	{
		if (keyStore == null)
			throw new GeneralSecurityException("No key store set");
		X509Certificate cert = keyStore.getCertificate(type, alias);
		PrivateKey key = keyStore.getPrivateKey(type, alias, password);
		if (cert == null)
			throw new GeneralSecurityException("No certificate " + type + "/" + alias);
		sslFactory = buildFactory(alias, cert, key);
	}

	public PSHttp create(String url) throws IOException
	{
		return new PSHttp(new URL(url), proxy, sslFactory);
	}

	private SSLSocketFactory buildFactory(String alias, X509Certificate cert, PrivateKey key)
		throws GeneralSecurityException
	{
		try
		{
			TrustManagerFactory tmf = null;
			X509Certificate[] trusted = keyStore.getTrustedCertificates();
			if (trusted != null && trusted.length > 0)
			{
				KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
				ts.load(null, null);
				for (int i = 0; i < trusted.length; i++)
					ts.setCertificateEntry("trusted" + i, trusted[i]);
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ts);
			}

			KeyManagerFactory kmf = null;
			if (key != null)
			{
				char[] pass = new char[0];
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(null, null);
				ks.setKeyEntry(alias, key, pass, new Certificate[] {cert});
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pass);
			}

			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf == null ? null : kmf.getKeyManagers(),
				tmf == null ? null : tmf.getTrustManagers(), null);
			return ctx.getSocketFactory();
		}
		catch (IOException x)
		{
			throw new GeneralSecurityException(x.toString());
		}
	}
}
