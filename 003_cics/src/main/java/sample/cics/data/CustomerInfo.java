package sample.cics.data;

import com.ibm.etools.marshall.util.MarshallResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

/**
 * The COMMAREA of program taderc99: a customer record that travels as bytes (EBCDIC, code page
 * 037), each field at a fixed offset and padded with blanks.
 */
public class CustomerInfo implements Record, Streamable {

	private static final long serialVersionUID = 1L;

	/** The code page of the COMMAREA text. */
	private static final Charset CODE_PAGE = Charset.forName("Cp037");

	/** The blank in that code page. */
	private static final byte PAD = 0x40;

	// Offsets and lengths of the fields: number 5, first name 15, last name 25, street 30,
	// city 20, country 20, phone 15.
	private static final int NUMBER = 0, NUMBER_LEN = 5;
	private static final int FIRST_NAME = 5, FIRST_NAME_LEN = 15;
	private static final int LAST_NAME = 20, LAST_NAME_LEN = 25;
	private static final int STREET = 45, STREET_LEN = 30;
	private static final int CITY = 75, CITY_LEN = 20;
	private static final int COUNTRY = 95, COUNTRY_LEN = 20;
	private static final int PHONE = 115, PHONE_LEN = 15;
	private static final int LENGTH = 130;

	/** The COMMAREA. */
	private byte[] buffer_ = new byte[LENGTH];

	/**
	 * Constructor for CustomerInfo: every field blank.
	 */
	public CustomerInfo() {
		Arrays.fill(buffer_, PAD);
	}

	public String getRecordName() {
		return "CustomerInfo";
	}

	/**
	 * Method setRecordName used as no-op to conform to the Record interface.
	 */
	public void setRecordName(String recordName) {
	}

	/**
	 * Method setRecordShortDescription used as no-op to conform to the Record interface.
	 */
	public void setRecordShortDescription(String shortDescription) {
	}

	public String getRecordShortDescription() {
		return this.getClass().getName();
	}

	public Object clone() throws CloneNotSupportedException {
		CustomerInfo copy = (CustomerInfo) super.clone();
		copy.buffer_ = buffer_.clone();
		return copy;
	}

	/**
	 * Method read fills the COMMAREA from the stream; bytes beyond its length are ignored.
	 */
	public void read(InputStream in) throws IOException {
		byte[] bytes = in.readAllBytes();
		Arrays.fill(buffer_, PAD);
		System.arraycopy(bytes, 0, buffer_, 0, Math.min(bytes.length, LENGTH));
	}

	/**
	 * Method write sends the whole COMMAREA.
	 */
	public void write(OutputStream out) throws IOException {
		out.write(buffer_);
	}

	/**
	 * Method retrieveStringAt gets a field, its trailing blanks removed.
	 */
	private String retrieveStringAt(int offset, int length) {
		return new String(buffer_, offset, length, CODE_PAGE).replaceFirst(" +$", "");
	}

	/**
	 * Method insertStringAt puts a field, padded with blanks; a longer value is refused.
	 */
	private void insertStringAt(String value, int offset, int length, String field) {
		if (value == null) {
			return;
		}
		if (value.length() > length) {
			throw new IllegalArgumentException(MarshallResource.instance().getString("IWAA0124E", value,
					String.valueOf(length), field));
		}
		byte[] bytes = value.getBytes(CODE_PAGE);
		Arrays.fill(buffer_, offset, offset + length, PAD);
		System.arraycopy(bytes, 0, buffer_, offset, bytes.length);
	}

	public String getCustomerNumber() {
		return retrieveStringAt(NUMBER, NUMBER_LEN);
	}

	public void setCustomerNumber(String customerNumber) {
		insertStringAt(customerNumber, NUMBER, NUMBER_LEN, "customerNumber");
	}

	public String getFirstName() {
		return retrieveStringAt(FIRST_NAME, FIRST_NAME_LEN);
	}

	public String getLastName() {
		return retrieveStringAt(LAST_NAME, LAST_NAME_LEN);
	}

	public String getStreet() {
		return retrieveStringAt(STREET, STREET_LEN);
	}

	public String getCity() {
		return retrieveStringAt(CITY, CITY_LEN);
	}

	public String getCountry() {
		return retrieveStringAt(COUNTRY, COUNTRY_LEN);
	}

	public String getPhone() {
		return retrieveStringAt(PHONE, PHONE_LEN);
	}
}
