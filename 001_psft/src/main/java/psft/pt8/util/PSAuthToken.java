package psft.pt8.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import psft.pt8.auth.Base64;
import psft.pt8.io.PSDataInputStream;
import psft.pt8.net.ReadStream;
import psft.pt8.net.RecvBuf;

public class PSAuthToken
{
    /**
     * DEBUG controls showing the debugging prints or not.
     */
    static final boolean DEBUG = false;

    // object data
    private String pstokenOprId = "";
    private String oprLang = "";
    private String issuedBy = "";
    private String issuedOn = "";
    private Date issueDate = null;
    private int issueSubsec = 0;

    public void init(String cookieValue) 
        throws IOException,
               DataFormatException
    {
        byte [] base64Buf;
        byte [] serializedBuf;
        RecvBuf outerFrame;
        ReadStream dataStream;

        base64Buf = Base64.decode(cookieValue);

        // Create the outer frame
        outerFrame = new RecvBuf(base64Buf);

        // Read the data stream from it
        dataStream = outerFrame.getNextStream("data");

        // Extract the compressed data
        byte[] compressedBytes = dataStream.getBin();

        //-------------------------------------------------
        Inflater inflater = new Inflater();
        inflater.setInput(compressedBytes);

        serializedBuf = new byte[1024];

        int inflatedLength = 
            inflater.inflate(serializedBuf);

        inflater.end();

        if (inflatedLength == 0)
        {
            System.err.println("Inflater returned zero. Contact support.");
            System.err.println("compLen=" + compressedBytes.length
                               + " in=" + inflater.getTotalIn()
                               + " out=" + inflater.getTotalOut()
                               + " finished=" + inflater.finished()
                               + " remaining=" + inflater.getRemaining()
                );

            return;
        }
        //-------------------------------------------------

        //
        //pstoken opr Id, opr lang, issued by, issued on, signature
        //
        // Skip the 20 header bytes in front of the token fields.
        int pos = 20;

        ByteArrayInputStream bais = new ByteArrayInputStream(serializedBuf, pos, inflatedLength);
        PSDataInputStream dis = new PSDataInputStream(bais);

        if (outerFrame.isJavaOrder())
            pstokenOprId = dis.readUCS2(dis);
        else
            pstokenOprId = dis.readUCS2Special(dis);

        if (outerFrame.isJavaOrder())
        {
            oprLang = dis.readUCS2(dis);
            issuedBy = dis.readUCS2(dis);
            issuedOn = dis.readUCS2(dis);
        }
        else
        {
            oprLang = dis.readUCS2Special(dis);
            issuedBy = dis.readUCS2Special(dis);
            issuedOn = dis.readUCS2Special(dis);
        }

        //
        // Process the datetime string
        // The issuedOn is a string with form: YYYY-MM-DD-hh.mm.ss.ffffff
        //
        int year = 0;
        int month = 0;
        int day = 0;
        int hrs = 0;
        int min = 0;
        int sec = 0;
        StringTokenizer t = new StringTokenizer(issuedOn, "-.");

        year = Integer.parseInt(t.nextToken());
        month = Integer.parseInt(t.nextToken());
        day = Integer.parseInt(t.nextToken());

        hrs   = Integer.parseInt(t.nextToken());
        min = Integer.parseInt(t.nextToken());
        sec = Integer.parseInt(t.nextToken());
        issueSubsec = Integer.parseInt(t.nextToken());

        issueDate = new Date(year - 1900, month - 1, day,
                             hrs, min, sec);
    }
    
    public String getPstokenOprId()    { return pstokenOprId; }
    public String getOprLang()         { return oprLang;      }
    public String getIssuedBy()        { return issuedBy;     }
    public String getIssuedOn()        { return issuedOn;     }
    public Date getIssueDate()       { return issueDate; }
    public int getIssueSubsec()      { return issueSubsec; }
}
