package sample.cics.data;

import javax.resource.cci.Record;

/**
 * The Class LengthContainer, representing the binary container
 * INPUTDATALENGTH: the length of the input data, a 4-byte
 * big-endian integer.
 */
public class LengthContainer implements Record {

	private static final long serialVersionUID = -2310946612745398331L;

	/** The Buffer. */
	private byte[] buffer_ = null;

	/**
	 * Constructor for LengthContainer.
	 */
	public LengthContainer() {
		initialize();
	}

	/**
	 * Method initialize.
	 * Initialize the buffer to a length of zero.
	 */
	public void initialize() {
		buffer_ = new byte[4];
	}

	/**
	 * Method getRecordName.
	 */
	public String getRecordName() {
		return "INPUTDATALENGTH";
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
	 * Method getBytes gets the underlying bytes of this record.
	 * @return byte[]
	 */
	public byte[] getBytes() {
		return buffer_;
	}

	/**
	 * Method setBytes sets the buffer to the given bytes.
	 * @param buffer byte[]
	 */
	public void setBytes(byte[] buffer) {
		this.buffer_ = buffer;
	}

	/**
	 * Method getSize gets the size of the container in bytes.
	 * @return int
	 */
	public int getSize() {
		return 4;
	}

	/**
	 * Method toString.
	 * @return String
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\n");
		sb.append(getInputlength());
		return sb.toString();
	}

	/**
	 * Get the inputlength.
	 * @return int inputlength
	 */
	public int getInputlength() {

		int inputlength = 0;
		for (int i = 0; i < 4; i++) {
			inputlength = (inputlength << 8) | (buffer_[i] & 0xff);
		}
		return inputlength;
	}

}
