package psft.pt8.keystore;

import static org.junit.Assert.*;

import appserver.AppServer;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.Test;

import psft.pt8.net.AppServerFixture;
import psft.pt8.net.NetSession;

public class KeyStoreTest
{
	@Test
	public void rootCertificatesAndClientCertificateOfTheServer() throws Exception
	{
		AppServer server = AppServerFixture.start();
		try {
			NetSession ns = AppServerFixture.signOn(server, "PS", "PS");
			KeyStore ks = new KeyStore(ns);
			X509CertificateCollection roots = ks.getRootCertificates();
			assertEquals(2, roots.getCount());
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			for (int i = 0; i < roots.getCount(); i++) {
				java.security.cert.X509Certificate c = (java.security.cert.X509Certificate)
					cf.generateCertificate(new ByteArrayInputStream(roots.getCertificates()[i].getRaw()));
				assertTrue(c.getSubjectX500Principal().getName().contains("CN=Demo Root CA " + (i + 1)));
			}
			KeyStore.ClientCert cc = ks.getClientCertificate();
			java.security.cert.X509Certificate client = (java.security.cert.X509Certificate)
				cf.generateCertificate(new ByteArrayInputStream(cc.clientCert));
			assertTrue(client.getSubjectX500Principal().getName().contains("CN=node.appdom.local"));
			assertEquals("EC", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(cc.clientPK)).getAlgorithm());
			ns.endSession(true);
		} finally {
			server.stop();
		}
	}
}
