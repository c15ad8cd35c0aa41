package psft.pt8.jb;

import java.awt.Component;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import psft.pt8.net.NetService;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.ReadStream;
import psft.pt8.net.ServiceMessageHandler;

/**
 * Holds a return code, a server URL and a vector of ErrorItem entries that the message handlers
 * below fill in.
 */
public class JBAPI implements Serializable {

    public JBAPI() {
        retCode = 0;
        serverURL = ""; // this is a string route to the web server like https://myserver:8080
        errors = new Vector();

        // Every construction passes a new handler to NetSession.setCertHandler, and that handler
        // adds its errors to this instance's vector.
        NetSession.setCertHandler(createMagMessageHandler(null));
    }

  /*
  **
   * *************** These are the handlers for Messages coming back from the Application Server ***********************
  ************* Error and Catalog Messages *******************
   */
    public ServiceMessageHandler createMagMessageHandler(NetSession sess) {
        return new MagMessageHandler(null, sess);
    }

    /**
     * This is an inner class, so each handler writes into the errors vector of the JBAPI that
     * created it.
     */
    public class MagMessageHandler implements ServiceMessageHandler {

        private Component parent;
        private NetSession sess;

        public MagMessageHandler(Component parent, NetSession sess) {
            this.parent = parent;
            this.sess = sess;
        }

        public Component getParent() {
            return parent;
        }

        /**
         * Returns true only for "Text" and "Catalog". magType must not be null, because equals is
         * called on it.
         */
        public boolean messageReceived(String magType,
                ReadFrame serviceBuffer,
                NetService netSvc) throws IOException {

            if (magType.equals("Text")) {
                reportTextMessage(serviceBuffer, netSvc);
                return true;
            }

            if (magType.equals("Catalog")) {
                reportCatalogMessage(serviceBuffer, netSvc);
                return true;
            }
            // Other message types are not handled here.
            return false;
        }

        /**
         * The values are read in a fixed order that must match the sender's order. Entries are
         * only ever appended here, never cleared.
         */
        public void reportTextMessage(ReadFrame frame, NetService svc) throws IOException {
            ErrorItem eitem = new ErrorItem();

            // Read the first stream. It holds 3 values:
            //     1. style tags
            //     2. Text of Message
            //     3. Message Box Title Text
            ReadStream textStream = frame.getFirstStream(null);
            eitem.setStyleBits(textStream.getInt());
            eitem.setText(textStream.getString());
            eitem.setTitle(textStream.getString());
            errors.addElement((Object) eitem);

        }

        /**
         * Same layout as a text message, with the message set id and number read between the style
         * bits and the text.
         */
        public void reportCatalogMessage(ReadFrame CatalogFrame, NetService svc) throws IOException {

            ErrorItem eitem = new ErrorItem();

            // Read the first stream. It holds 5 values:
            //     1. style tags
            //     2. Message Set id
            //     3. Message number
            //     4. Text of Message
            //     5. Message Box Title Text
            ReadStream textStream = CatalogFrame.getFirstStream(null);
            eitem.setStyleBits(textStream.getInt());
            eitem.setMsgSet(textStream.getInt());
            eitem.setMsgNum(textStream.getInt());
            eitem.setText(textStream.getString());
            eitem.setTitle(textStream.getString());
            errors.addElement((Object) eitem);
        }
    }

    protected String serverURL;
    protected int retCode;
    protected Vector errors;
}
