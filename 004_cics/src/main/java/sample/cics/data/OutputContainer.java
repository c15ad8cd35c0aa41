package sample.cics.data;

import com.ibm.etools.marshall.util.MarshallResource;

import javax.resource.cci.Record;

/**
 * The Class OutputContainer.
 */
public class OutputContainer implements Record {
	
	private static final long serialVersionUID = -6134286074467084578L;
	/** The Buffer. */
	private char[] buffer_ = null;

	/** The pad character. */
	private char padCharacter_;

	/**
	 * Constructor for OutputContainer.
	 */
	public OutputContainer() {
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
		StringBuffer sb = new StringBuffer(72);
		sb.setLength(72);
		String str = sb.toString().replace('\u0000', padCharacter_);
		buffer_ = str.toCharArray();
	}

	/**
	 * Method getRecordName.
	 * @see javax.resource.cci.Record#getRecordName()
	 */
	public String getRecordName() {
		return "OUTPUTMESSAGE";
	}

	/**
	 * Method setRecordName used as no-op to conform
	 * to the Record interface.
	 * @see javax.resource.cci.Record#setRecordName(String)
	 */
	public void setRecordName(String recordName) {
	}

	/**
	 * Method setRecordShortDescription used as no-op to conform
	 * to the Record interface.
	 * @see javax.resource.cci.Record#setRecordShortDescription(String)
	 */
	public void setRecordShortDescription(String shortDescription) {
	}

	/**
	 * Method getRecordShortDescription returns the class name.
	 * @see javax.resource.cci.Record#getRecordShortDescription()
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
	 * Get the outputstring.
	 * @return String outputstring
	 */
	public String getOutputstring() {

		String outputstring = null;
		outputstring = retrieveStringAt(0, 72);
		return outputstring;
	}

	/**
	 * Set the outputstring.
	 * @param outputstring String
	 */
	public void setOutputstring(String outputstring) {

		if (outputstring == null) {
			return;
		}
		int complexMaxLength = 72;
		if (outputstring.length() > complexMaxLength) {
			throw new IllegalArgumentException(
					MarshallResource
							.instance()
							.getString(
									"IWAA0124E", (String) outputstring, "72", "outputstring"));
		}

		int offset = 0;
		insertStringAt(outputstring, offset, 72);

	}

}
