package sample.cics.data;

import com.ibm.etools.marshall.util.MarshallResource;

import javax.resource.cci.Record;

/**
 * The Class DateContainer, representing container CURRENTDATE,
 * used by EC03.
 */
public class DateContainer implements Record {
	
	private static final long serialVersionUID = 4618863535508140297L;
	/** The Buffer. */
	private char[] buffer_ = null;

	/** The pad character. */
	private char padCharacter_;

	/**
	 * Constructor for DateContainer.
	 */
	public DateContainer() {
		initialize();
	}

	/**
	 * Method initialize.
	 * Initialize the buffer and pad
	 * character.
	 */
	public void initialize() {
		// Initialize the buffer with pad characters.
		padCharacter_ = ' ';
		StringBuffer sb = new StringBuffer(16);
		sb.setLength(16);
		String str = sb.toString().replace('\u0000', padCharacter_);
		buffer_ = str.toCharArray();
	}

	/**
	 * Method getRecordName.
	 */
	public String getRecordName() {
		return "CURRENTDATE";
	}

	/**
	 * Method setRecordName used as no-op to conform
	 * to the Record interface.
	 */
	public void setRecordName(String recordName) {
	}

	/**
	 * Method setRecordShortDescription used as no-op to conform
	 * to the Record interface.
	 */
	public void setRecordShortDescription(String shortDescription) {
	}

	/**
	 * Method getRecordShortDescription returns the class name.
	 * @return String 
	 */
	public String getRecordShortDescription() {
		return this.getClass().getName();
	}

	/**
	 * Method clone.
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Method equals.
	 * @param object Object
	 * @return boolean 
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object object) {
		return super.equals(object);
	}

	/**
	 * Method hashCode.
	 * @return int
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Method getString gets the underlying string representation
	 * of this record.
	 * @return String
	 */
	public String getString() {
		if (buffer_ == null)
			return null;
		return new String(buffer_);
	}

	/**
	 * Method setString sets the buffer based on the input
	 * string.
	 * @param buffer String
	 */
	public void setString(String buffer) {
		if (buffer == null) {
			this.buffer_ = null;
			return;
		}
		this.buffer_ = buffer.toCharArray();
	}

	/**
	 * Method retrieveStringAt gets the string from the
	 * underlying buffer as specified by a partial offset and
	 * length.
	 * @param offset
	 * @param numChars
	 * @return String
	 */
	public String retrieveStringAt(int offset, int numChars) {
		if (buffer_ == null || offset > buffer_.length - 1) {
			return null;
		}
		int end = offset + numChars;
		if (end > buffer_.length) {
			numChars = buffer_.length - offset;
		}
		return new String(buffer_, offset, numChars).trim();
	}

	/**
	 * Method insertStringAt inserts the given string into the
	 * underlying buffer as specified by a partial offset and
	 * maximum length.
	 * @param value
	 * @param offset
	 * @param maxLength
	 */
	public void insertStringAt(String value, int offset, int maxLength) {
		if (buffer_ == null || offset > buffer_.length - 1) {
			return;
		}
		// allowed to pass any size string, but we will insert only
		// the maxLength bytes, honoring the available length.
		int strLength = value.length();
		int lengthToSet = Math.min(maxLength, strLength);
		// honor the bounds
		int end = offset + lengthToSet;
		if (end > buffer_.length) {
			lengthToSet = buffer_.length - offset;
		}
		char[] valueArray = value.toCharArray();
		System.arraycopy(valueArray, 0, buffer_, offset, lengthToSet);
		// remove the stuff at the end that might be left over from a previous
		// operation
		int start = offset + lengthToSet;
		end = Math.min((offset + maxLength), buffer_.length);
		for (int i = start; i < end; i++) {
			buffer_[i] = padCharacter_;
		}
	}

	/**
	 * Method toString.
	 * @return String
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\n");
		sb.append(buffer_);
		return sb.toString();
	}

	/**
	 * Get the datestring.
	 * @return String datestring
	 */
	public String getDatestring() {

		String datestring = null;
		datestring = retrieveStringAt(0, 16);
		return datestring;
	}

	/**
	 * Set the datestring.
	 * @param datestring String
	 */
	public void setDatestring(String datestring) {

		if (datestring == null) {
			return;
		}
		int complexMaxLength = 16;
		if (datestring.length() > complexMaxLength) {
			throw new IllegalArgumentException(
					MarshallResource
							.instance()
							.getString(
									"IWAA0124E", (String) datestring, "16", "datestring"));
		}

		int offset = 0;
		insertStringAt(datestring, offset, 16);

	}

}
