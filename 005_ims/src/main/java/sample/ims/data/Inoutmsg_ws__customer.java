package sample.ims.data;

import com.ibm.etools.marshall.util.MarshallResource;

/**
 * One element of the repeating group WS-CUSTOMER of INOUTMSG: a customer name of at most 20
 * characters and a customer number of at most 5.
 */
public class Inoutmsg_ws__customer {

    static final int NAME_LENGTH = 20;
    static final int NUMBER_LENGTH = 5;
    /** Bytes of one element in the message. */
    static final int LENGTH = NAME_LENGTH + NUMBER_LENGTH;

    private String ws__cust__name = "";
    private String ws__cust__number = "";

    public String getWs__cust__name() {
        return ws__cust__name;
    }

    public void setWs__cust__name(String ws__cust__name) {
        ws__cust__name = checkLength(ws__cust__name, NAME_LENGTH, "ws__cust__name");
        if (ws__cust__name != null)
            this.ws__cust__name = ws__cust__name;
    }

    public String getWs__cust__number() {
        return ws__cust__number;
    }

    public void setWs__cust__number(String ws__cust__number) {
        ws__cust__number = checkLength(ws__cust__number, NUMBER_LENGTH, "ws__cust__number");
        if (ws__cust__number != null)
            this.ws__cust__number = ws__cust__number;
    }

    /** Refuses a value longer than its field, with the marshalling runtime's message. */
    static String checkLength(String value, int length, String field) {
        if (value != null && value.length() > length)
            throw new IllegalArgumentException(MarshallResource.instance().getString(
                "IWAA0124E", value, String.valueOf(length), field));
        return value;
    }
}
