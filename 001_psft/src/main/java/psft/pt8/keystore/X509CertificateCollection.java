/*
 * Holds the certificates read from a reply stream, which carries a count followed by that many
 * certificates, each read in turn from the same stream; serialize writes nothing.
 */
package psft.pt8.keystore;

import java.io.IOException;

import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class X509CertificateCollection {

    // members
    private X509Certificate[] m_items = null;

    public void serialize(WriteStream strm) throws IOException {
    }

    public void deserialize(ReadStream strm) throws IOException {
        int nItems = strm.getInt();
        if (nItems == 0) {
            m_items = new X509Certificate[0];
        } else {
            // A negative count leaves the existing array untouched.
            if (nItems > 0) {
                m_items = new X509Certificate[nItems];
                for (int i = 0; i < nItems; i++) {
                    m_items[i] = new X509Certificate();
                    m_items[i].deserialize(strm);
                }
            }
        }
    }

    public int getCount() {
        if (m_items == null) {
            return 0;
        }

        return m_items.length;
    }

    /**
     * Returns the internal array itself, which is null until deserialize has read a count of zero
     * or more.
     */
    public X509Certificate[] getCertificates() {
        return m_items;
    }
}
