package sample.ims.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

/**
 * The IMS input/output message of transaction SKS7, kept as the bytes that are sent (EBCDIC,
 * code page 037; binary fields big-endian):
 * <pre>
 *   WS-LL        2  binary   message length
 *   WS-ZZ        2  binary
 *   WS-TRCD      5  text     transaction code
 *   WS-FUNC-CODE 6  text
 *   INDX         2  binary   number of customers present
 *   WS-CUSTOMER  25 each, OCCURS 0 TO 10 DEPENDING ON INDX: name 20, number 5
 * </pre>
 * getBytes/setBytes carry the whole message; getSize and what is sent follow INDX.
 */
public class INOUTMSG implements Record, Streamable {

    private static final long serialVersionUID = 1L;

    private static final Charset CODE_PAGE = Charset.forName("Cp037");
    private static final byte PAD = 0x40;

    private static final int LL = 0, ZZ = 2, TRCD = 4, TRCD_LENGTH = 5;
    private static final int FUNC_CODE = 9, FUNC_CODE_LENGTH = 6, INDX = 15, CUSTOMER = 17;
    private static final int MAX_CUSTOMERS = 10;
    private static final int LENGTH = CUSTOMER + MAX_CUSTOMERS * Inoutmsg_ws__customer.LENGTH;

    private byte[] buffer_;

    public INOUTMSG() {
        setBytes(new byte[0]);
        setWs__ll((short) 0);
        setWs__zz((short) 0);
        setIndx((short) 0);
    }

    public String getRecordName() {
        return "INOUTMSG";
    }

    /** No-op, to conform to the Record interface. */
    public void setRecordName(String recordName) {
    }

    /** No-op, to conform to the Record interface. */
    public void setRecordShortDescription(String shortDescription) {
    }

    public String getRecordShortDescription() {
        return getClass().getName();
    }

    public Object clone() throws CloneNotSupportedException {
        INOUTMSG copy = (INOUTMSG) super.clone();
        copy.buffer_ = buffer_.clone();
        return copy;
    }

    /** The whole message buffer, room for every customer included. */
    public byte[] getBytes() {
        return buffer_;
    }

    /** Takes a message; what the bytes don't cover is left blank. */
    public void setBytes(byte[] bytes) {
        buffer_ = new byte[LENGTH];
        Arrays.fill(buffer_, PAD);
        System.arraycopy(bytes, 0, buffer_, 0, Math.min(bytes.length, LENGTH));
    }

    /** The length of the message with INDX customers. */
    public int getSize() {
        return CUSTOMER + getIndx() * Inoutmsg_ws__customer.LENGTH;
    }

    /** Reads a message that comes back. */
    public void read(InputStream in) throws IOException {
        setBytes(in.readAllBytes());
    }

    /** Sends the message: the first getSize() bytes. */
    public void write(OutputStream out) throws IOException {
        out.write(buffer_, 0, getSize());
    }

    public void setWs__ll(short ws__ll) {
        ByteBuffer.wrap(buffer_).putShort(LL, ws__ll);
    }

    public void setWs__zz(short ws__zz) {
        ByteBuffer.wrap(buffer_).putShort(ZZ, ws__zz);
    }

    public void setWs__trcd(String ws__trcd) {
        insertStringAt(ws__trcd, TRCD, TRCD_LENGTH, "ws__trcd");
    }

    public void setWs__func__code(String ws__func__code) {
        insertStringAt(ws__func__code, FUNC_CODE, FUNC_CODE_LENGTH, "ws__func__code");
    }

    public short getIndx() {
        return ByteBuffer.wrap(buffer_).getShort(INDX);
    }

    public void setIndx(short indx) {
        ByteBuffer.wrap(buffer_).putShort(INDX, indx);
    }

    /** The INDX customers present in the message, their fields at full width. */
    public Inoutmsg_ws__customer[] getWs__customer() {
        Inoutmsg_ws__customer[] customers = new Inoutmsg_ws__customer[getIndx()];
        for (int i = 0; i < customers.length; i++) {
            int offset = CUSTOMER + i * Inoutmsg_ws__customer.LENGTH;
            customers[i] = new Inoutmsg_ws__customer();
            customers[i].setWs__cust__name(retrieveStringAt(offset, Inoutmsg_ws__customer.NAME_LENGTH));
            customers[i].setWs__cust__number(retrieveStringAt(offset + Inoutmsg_ws__customer.NAME_LENGTH,
                Inoutmsg_ws__customer.NUMBER_LENGTH));
        }
        return customers;
    }

    /** Puts the customers in the first places of the group; INDX is set on its own. */
    public void setWs__customer(Inoutmsg_ws__customer[] customers) {
        for (int i = 0; i < customers.length; i++) {
            int offset = CUSTOMER + i * Inoutmsg_ws__customer.LENGTH;
            insertStringAt(customers[i].getWs__cust__name(), offset, Inoutmsg_ws__customer.NAME_LENGTH,
                "ws__cust__name");
            insertStringAt(customers[i].getWs__cust__number(), offset + Inoutmsg_ws__customer.NAME_LENGTH,
                Inoutmsg_ws__customer.NUMBER_LENGTH, "ws__cust__number");
        }
    }

    private String retrieveStringAt(int offset, int length) {
        return new String(buffer_, offset, length, CODE_PAGE);
    }

    /** Puts text padded with blanks; a longer value is refused. */
    private void insertStringAt(String value, int offset, int length, String field) {
        if (Inoutmsg_ws__customer.checkLength(value, length, field) == null)
            return;
        Arrays.fill(buffer_, offset, offset + length, PAD);
        byte[] bytes = value.getBytes(CODE_PAGE);
        System.arraycopy(bytes, 0, buffer_, offset, bytes.length);
    }
}
