/*
 * Runs one key store request and reply over a network session; the request carries only a command
 * code, and the reply is read according to that code. Command 0 fills the supplied key store's
 * certificate collection. Command 1 records whether a client certificate was found and, if so, its
 * two binary fields. Callers read the results from the fields once the exchange is done.
 */
package psft.pt8.keystore;

import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class KeyStoreSvc extends NetReqRepSvc implements KeyStoreConstants {
    private NetSession m_session = null;
    private int m_msgCmd = -1;
    private KeyStore m_ks = null;
    /**
     * Shared by all instances: each request buffer is twice the previous request's size, floored
     * at 64, so the first buffer is 256 and a 40-byte request makes the next one 128.
     */
    static int lastSize = 128;

    // Result of searching for a non-browser, client certificate.
    boolean m_bFoundClientCert = false;
    byte [] m_clientCert = null;
    byte [] m_clientPK = null;

    public KeyStoreSvc(NetSession session, int msgCmd, KeyStore ks)
            throws IOException {
        super(session, "KeyStore");
        m_session = session;
        m_msgCmd = msgCmd;
        m_ks = ks;
    }

    public void serializeRequest() throws IOException {
        super.serializeRequest();
        WriteStream strm = createWriteStream("KeyStoreRequest", lastSize * 2);
        strm.putInt(m_msgCmd);

        switch (m_msgCmd) {
            case 0:
                // no additional data required
                break;
        	case 1:
        		// no additional data required
        		break;
        }
        lastSize = strm.getSize();
        if (lastSize < 64) {
            lastSize = 64;
        }               // min size
        strm.commitToParent();
    }

    public void deserializeReply() throws IOException {
        ReadStream strm = getFirstStream("KeyStoreReply");
        switch (m_msgCmd) {
            case 0:
                // populate m_ks with certificates
                m_ks.getCertificates().deserialize(strm);
                break;
            case 1:
            	// Only a value of exactly 1 counts as found; any other value clears both binary
            	// fields.
            	m_bFoundClientCert = (strm.getInt() == 1);
            	if (m_bFoundClientCert) {
            	    m_clientCert = strm.getBin();
            	    m_clientPK = strm.getBin();
            	} else {
            	    m_clientCert = null;
            	    m_clientPK = null;
            	}
            	break;
        }
    }
}
