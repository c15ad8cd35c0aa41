package sample.cics.data;

import com.ibm.etools.marshall.util.MarshallResource;

import javax.resource.cci.Record;

/**
 * The Class InputContainer that represents the native input container
 * called INPUTDATA.
 */
public class InputContainer implements Record {

	private static final long serialVersionUID = -1984882397335057172L;

	/** The Buffer. */
	private char[] buffer_ = null;

	/** The pad character. */
	private char padCharacter_;

	/**
	 * The Constructor.
	 */
	public InputContainer() {
		initialize();
	}

	/**
	 * Method initialize.
	 * Initialize the buffer and pad
	 * character and the data container itself.
	 */
	public void initialize() {
		// Initialize the buffer with pad characters.
		padCharacter_ = ' ';
		StringBuffer sb = new StringBuffer(16);
		sb.setLength(16);
		String str = sb.toString().replace('\u0000', padCharacter_);
		buffer_ = str.toCharArray();
		// initialize instance variables
		String inputContainer_inputcontainerInitialValue = "InputData";
		setInputContainer_inputcontainer(inputContainer_inputcontainerInitialValue);
	}

	/**
	 * Method getRecordName.
	 */
	public String getRecordName() {
		return "INPUTDATA";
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
	 * Method toString displays the contents of this container.
	 * @return String
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\n");
		sb.append(buffer_);
		return sb.toString();
	}

	/**
	 * Get the inputContainer_inputcontainer.
	 * @return String inputcontainer
	 */
	public String getInputContainer_inputcontainer() {

		String inputContainer_inputcontainer = null;
		inputContainer_inputcontainer = retrieveStringAt(0, 16);
		return inputContainer_inputcontainer;
	}

	/**
	 * Set the inputcontainer.
	 * @param inputContainer_inputcontainer String
	 */
	public void setInputContainer_inputcontainer(String inputContainer_inputcontainer) {

		if (inputContainer_inputcontainer == null) {
			return;
		}
		int complexMaxLength = 16;
		if (inputContainer_inputcontainer.length() > complexMaxLength) {
			throw new IllegalArgumentException(
					MarshallResource
							.instance()
							.getString(
									"IWAA0124E", (String) inputContainer_inputcontainer, "16", "inputContainer_inputcontainer"));
		}

		int offset = 0;
		insertStringAt(inputContainer_inputcontainer, offset, 16);

	}

}
