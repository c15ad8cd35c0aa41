/*
 * Sends a password change over a network session as a request/reply service: the constructor fixes
 * the service name and holds the new password, serializeRequest writes that password uppercased
 * into a stream it then commits to its parent, and deserializeReply clears the flag that isValid
 * reports.
 */
package psft.pt8.signon;

import java.io.IOException;

import psft.pt8.gen.Constants;
import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.WriteStream;

public class ChangePasswordService extends NetReqRepSvc implements Constants {
    protected boolean valid = true;
    
	protected String new_password;
    
    public ChangePasswordService(NetSession sess, String service_name, String new_password) throws IOException {
        // A null service name falls back to "StmChgPswd".
        super(sess, service_name == null ? "StmChgPswd" : service_name);
        
        // A null new password is rejected.
        if( new_password == null )
            throw new IllegalArgumentException("new_password must not be null");
        else
            this.new_password = new_password;
    }
    
    /**
     * Shared by all instances: each request sizes its stream at twice the last written size, and
     * that size is floored at 64.
     */
    static int lastSize = 128; // estimate for the size of the buffer 
    
    /**
	 * Serialize the request
	 */
    protected void serializeRequest() throws IOException {
        super.serializeRequest();
        
        // create the stream
		WriteStream strm = createWriteStream("StmChPswd", lastSize * 2);

        strm.putString(new_password.toUpperCase());
        
		lastSize = strm.getSize();
        // if its small, set a minimum
        if( lastSize < 64 )
            lastSize = 64;
        
        strm.commitToParent();
    }
    
    /**
	 * Deserialize the reply
	 */
    protected void deserializeReply() throws IOException {

        // Only return code 23 changes state; any other code leaves valid true.
        if( getReturnCode() == 23 ) {
            valid = false;
            return;
        }
    }

    public boolean isValid() {
        return valid;
    }
}
