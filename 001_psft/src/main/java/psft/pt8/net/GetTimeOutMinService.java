/*
 * Asks for the timeout in minutes for the user held in the session's LoginInfo, and keeps the
 * integer reply for getTimeOutMin.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.gen.Constants;

public class GetTimeOutMinService extends NetReqRepSvc implements Constants
{
    /**
     * Stays 0 until a reply has been deserialized.
     */
    int     TimeOutMin    = 0;
    NetSession session;

    static int lastSize      = 128;

    // Constructor
    public GetTimeOutMinService(NetSession sess)
        throws IOException
    {
        super(sess, "StmGetTimeOut");
        session = sess;
    }


    public int getTimeOutMin()
    {
        return TimeOutMin;
    }


    protected void serializeRequest()
        throws IOException
    {
        super.serializeRequest();

        // The session must already hold a LoginInfo under this key; the operator ID is sent
        // untrimmed.
        LoginInfo loginInfo = (LoginInfo) session.getAssociatedObject("LoginInfo");
        
        WriteStream strm = createWriteStream("GetTimeOutReq", lastSize * 2);
        strm.putString(loginInfo.getOprId());
        lastSize = strm.getSize();
        if (lastSize < 64) lastSize = 64;   // min size
        strm.commitToParent();
    }


    protected void deserializeReply()
        throws IOException
    {
        ReadStream strm = getFirstStream();
        TimeOutMin = strm.getInt();
    }
}
