/*
 * Declares the constants shared by the network layer: return codes, buffer, stream and frame
 * header lengths, type markers, default timeouts, default host and port, certificate service
 * names, and the Java client identity. Being interface fields, they are implicitly public, static
 * and final, and implementing classes use them unqualified.
 */
package psft.pt8.net;

public interface ND
{
    //*** General
    final static int    NET_OK                      = 0;
    /**
     * These return codes sit in the 600 range, apart from NET_OK (0) and DEFAULT_RC (-1).
     */
    final static int    NET_URCODE_RECYCLED         = 601;
    final static int    NET_URCODE_TERMINATED       = 602;
    final static int    NET_URCODE_RETRY            = 603;
    final static int    DEFAULT_RC                  = -1;
    final static int    BYTE_ORDER                  = 0x01020304;

    final static int    CLNT_TYPE_AND_CODEPAGE      = 0;
    final static int    CUR_VERSION                 = 700;

    final static int    RC_POS                  = 16;

    final static int    MAXTIDENT               = 30;

    final static String DEFAULT_ID                  = "";
    final static int    IOERROR                     = -1;
    /**
     * Each type marker exists as a byte and as a one-character string, for byte-level and string
     * comparisons.
     */
    final static byte   Stream_TYPE                 = 'S';
    final static byte   FRAME_TYPE                  = 'F';
    final static String FRAME_TYPE_STR              = "F";
    final static String Stream_TYPE_STR             = "S";

    final static int    BUF_LEN_POS                 = 0;
    final static int    FRAME_LEN_POS               = 0 ;

    final static int    CLIENT_TYPE                 = 2;
    final static int    NETBUF_HDR_LEN              = 20;
    final static int    Stream_HDR_LEN              = 4;
    final static int    FRAME_HDR_LEN               = 4;
    final static int    UTF_HDR_LEN                 = 2;  // header len in UTF-8 encoded streams: the len is an 2 byte integer.
    final static int    UTF32_HDR_LEN               = 4;  // header len in UTF-32 encoded streams

    //*** Node info
    final static String SERVICE_INPUT_PARAMETER     = "PURCHASE";
    final static String SERVICE_OUTPUT_PARAMETER    = "PURCHASE";

    //*** Connection Timeout
    final static int    DEFAULT_IDLE_TIMEOUT        = 0;
    /**
     * The receive default is twelve times the send default. A zero idle default is kept as-is.
     */
    final static int    DEFAULT_RECEIVE_TIMEOUT     = 120;
    final static int    DEFAULT_SEND_TIMEOUT        = 10;

    //*** Node info
    final static String DEFAULT_PORT                = "9000";
    final static String DEFAULT_HOST                = "localhost";
    final static String DOUBLE_SLASH                = "//";
    final static String COLON_DELIMITER             = ":";
    final static String COMMA_DELIMITER             = ",";

    //*** Certificate service
    final static String CERT_SERVICE_NAME           = "GetCertificate";
    final static String CERT_REQUEST_NAME           = "CertReq";

    final static int    ID_LEN                      = 9;
    final static int    REL_LEN                     = 20;

    /*** Identity for JavaClient */
    final static String JC_MACHINE_NAME  = "JavaClient";
    final static String JC_APP_PASSWORD  = "PS";

    /**
     * This is the same key LoginInfo passes to PSProperties, and TOOLS_REL equals the "8.48"
     * fallback it uses there.
     */
    final static String TOOLS_REL_PARAM_KEY = "tools_rel";
    final static String TOOLS_REL           = "8.48";
}
