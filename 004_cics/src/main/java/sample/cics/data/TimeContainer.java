package sample.cics.data;

import com.ibm.etools.marshall.util.MarshallResource;

import javax.resource.cci.Record;

/**
 * The Class TimeContainer, representing container CURRENTTIME.
 */
public class TimeContainer implements Record {
	private static final long serialVersionUID = 6089406047495952662L;

	/** The Buffer. */
	private char[] buffer_ = null;

	/** The pad character. */
	private char padCharacter_;

	/**
	 * Constructor for TimeContainer.
	 */
	public TimeContainer() {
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

	public String getRecordName() {
		return "CURRENTTIME";
	}

	public void setRecordName(String recordName) {
	}

	public void setRecordShortDescription(String shortDescription) {
	}

	public String getRecordShortDescription() {
		return this.getClass().getName();
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean equals(Object object) {
		return super.equals(object);
	}

	public int hashCode() {
		return super.hashCode();
	}

	public String getString() {
		if (buffer_ == null)
			return null;
		return new String(buffer_);
	}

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
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\n");
		sb.append(buffer_);
		return sb.toString();
	}

	/**
	 * Get the timestring.
	 * @return String timestring 
	 */
	public String getTimestring() {

		String timestring = null;
		timestring = retrieveStringAt(0, 16);
		return timestring;
	}

	/**
	 * Set the timestring.
	 * @param timestring String
	 */
	public void setTimestring(String timestring) {
		
		if (timestring == null) {
			return;
		}
		int complexMaxLength = 16;
		if (timestring.length() > complexMaxLength) {
			throw new IllegalArgumentException(
					MarshallResource
							.instance()
							.getString(
									"IWAA0124E", (String) timestring, "16", "timestring"));
		}

		int offset = 0;
		insertStringAt(timestring, offset, 16);

	}
}
