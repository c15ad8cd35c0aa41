package psft.pt8.keystore;

import java.io.IOException;

import psft.pt8.net.ReadStream;

/**
 * A certificate of the application server's key store as it travels in the KeyStore reply: its
 * DER encoding (bin).
 */
public class X509Certificate {

    private byte[] m_raw = null;

    public void deserialize(ReadStream strm) throws IOException {
        m_raw = strm.getBin();
    }

    public byte[] getRaw() {
        return m_raw;
    }
}
