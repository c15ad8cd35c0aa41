package psft.pt8.keystore;

import java.io.IOException;

import psft.pt8.net.NetSession;

/**
 * The application server's key store as seen from the web server: the root certificates and the
 * client certificate with its private key, each fetched with the KeyStore service on the session.
 * Failures are logged and give null.
 */
public class KeyStore implements KeyStoreConstants {

    /** Client certificate (DER) and its private key (PKCS#8) */
    public static class ClientCert {
        public byte[] clientCert;
        public byte[] clientPK;

        ClientCert(byte[] cert, byte[] pk) {
            clientCert = cert;
            clientPK = pk;
        }
    }

    private NetSession m_session;
    private X509CertificateCollection m_certs = new X509CertificateCollection();

    public KeyStore(NetSession session) {
        m_session = session;
    }

    public X509CertificateCollection getCertificates() {
        return m_certs;
    }

    public X509CertificateCollection getRootCertificates() {
        try {
            new KeyStoreSvc(m_session, KS_GET_ROOT_CERTIFICATES, this).requestService();
            return m_certs;
        } catch (Exception e) {
            System.err.println("KeyStore: root certificates not read: " + e);
            return null;
        }
    }

    public ClientCert getClientCertificate() {
        try {
            KeyStoreSvc svc = new KeyStoreSvc(m_session, KS_GET_CLIENT_CERTIFICATE, this);
            svc.requestService();
            return svc.m_bFoundClientCert ? new ClientCert(svc.m_clientCert, svc.m_clientPK) : null;
        } catch (Exception e) {
            System.err.println("KeyStore: client certificate not read: " + e);
            return null;
        }
    }
}
