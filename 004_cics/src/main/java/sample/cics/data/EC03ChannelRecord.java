package sample.cics.data;

import com.ibm.connector2.cics.ECIChannelRecord;

import javax.resource.ResourceException;

/**
 * The Class EC03ChannelRecord.
 */
public class EC03ChannelRecord extends ECIChannelRecord {

	private static final long serialVersionUID = 3918752188873265747L;

	private LengthContainer lengthContainer = null;

	private InputContainer inputContainer = null;

	private OutputContainer outputContainer = null;

	private DateContainer dateContainer = null;

	private TimeContainer timeContainer = null;

	/**
	 * The Constructor.
	 * @throws ResourceException the resource exception
	 */
	public EC03ChannelRecord() throws ResourceException {
		// This is the channel name the record is sent under.
		super("InputRecord");

		// Created once and reused, so the getters can load channel data into them without
		// allocating.
		lengthContainer = new LengthContainer();
		inputContainer = new InputContainer();
		outputContainer = new OutputContainer();
		dateContainer = new DateContainer();
		timeContainer = new TimeContainer();

	}

	/**
	 * Get the lengthContainer container.
	 * @return LengthContainer container
	 */
	public LengthContainer getLengthContainer() {
		// The channel entry is read again on every call, so the result always reflects the current
		// channel contents.
		byte[] lengthContainerValue = (byte[]) get("INPUTDATALENGTH");

		// Null means the channel has no such container, not that the container is empty.
		if (lengthContainerValue == null)
			return null;

		// This overwrites the buffer of the single cached instance, so an object returned earlier
		// changes along with it.
		lengthContainer.setBytes(lengthContainerValue);

		return lengthContainer;
	}

	/**
	 * Set the lengthContainer container.
	 * @param lengthContainer LengthContainer
	 */
	public void setLengthContainer(LengthContainer lengthContainer) {

		this.lengthContainer = lengthContainer;
		// Only the first getSize() bytes go into the channel, so the stored container has exactly
		// that length.
		int size = lengthContainer.getSize();
		if (size != lengthContainer.getBytes().length) {
			byte[] bytes = new byte[size];
			System.arraycopy(lengthContainer.getBytes(), 0, bytes, 0, size);
			put("INPUTDATALENGTH", bytes);
		} else
			put("INPUTDATALENGTH", lengthContainer.getBytes());
	}

	/**
	 * Get the inputContainer container.
	 * @return InputContainer container
	 */
	public InputContainer getInputContainer() {

		// The cast assumes INPUTDATA holds character data; other channel data here fails with
		// ClassCastException.
		String inputContainerValue = (String) get("INPUTDATA");

		if (inputContainerValue == null)
			return null;

		inputContainer.setString(inputContainerValue);

		return inputContainer;
	}

	/**
	 * Set the inputContainer container.
	 * @param inputContainer InputContainer
	 */
	public void setInputContainer(InputContainer inputContainer) {

		this.inputContainer = inputContainer;
		// The current string is stored, not the object; edits made later reach the channel only
		// through another set call.
		put("INPUTDATA", inputContainer.getString());
	}

	/**
	 * Get the outputContainer container.
	 * @return OutputContainer container
	 */
	public OutputContainer getOutputContainer() {

		String outputContainerValue = (String) get("OUTPUTMESSAGE");

		if (outputContainerValue == null)
			return null;

		outputContainer.setString(outputContainerValue);

		return outputContainer;
	}

	/**
	 * Set the outputContainer container.
	 * @param outputContainer OutputContainer
	 */
	public void setOutputContainer(OutputContainer outputContainer) {

		this.outputContainer = outputContainer;
		put("OUTPUTMESSAGE", outputContainer.getString());
	}

	/**
	 * Get the dateContainer container.
	 * @return DateContainer container 
	 */
	public DateContainer getDateContainer() {

		String dateContainerValue = (String) get("CURRENTDATE");

		if (dateContainerValue == null)
			return null;

		dateContainer.setString(dateContainerValue);

		return dateContainer;
	}

	/**
	 * Set the dateContainer container.
	 * @param dateContainer DateContainer
	 */
	public void setDateContainer(DateContainer dateContainer) {

		this.dateContainer = dateContainer;
		put("CURRENTDATE", dateContainer.getString());
	}

	/**
	 * Get the timeContainer container.
	 * @return TimeContainer container
	 */
	public TimeContainer getTimeContainer() {

		String timeContainerValue = (String) get("CURRENTTIME");

		if (timeContainerValue == null)
			return null;

		timeContainer.setString(timeContainerValue);

		return timeContainer;
	}

	/**
	 * Set the timeContainer container.
	 * @param timeContainer TimeContainer
	 */
	public void setTimeContainer(TimeContainer timeContainer) {

		this.timeContainer = timeContainer;
		put("CURRENTTIME", timeContainer.getString());
	}

	/**
	 * Method toString that displays the containers contained within in the channel.
	 * @return String
	 */
	public String toString() {
		// Each getter below refreshes its cached container from the channel, so calling toString
		// has that side effect.
		StringBuilder sb = new StringBuilder(super.toString());
		LengthContainer lengthContainer = getLengthContainer();
		if (lengthContainer != null) {
			sb.append("\n");
			sb.append(lengthContainer.toString());
		}
		InputContainer inputContainer = getInputContainer();
		if (inputContainer != null) {
			sb.append("\n");
			sb.append(inputContainer.toString());
		}
		OutputContainer outputContainer = getOutputContainer();
		if (outputContainer != null) {
			sb.append("\n");
			sb.append(outputContainer.toString());
		}
		DateContainer dateContainer = getDateContainer();
		if (dateContainer != null) {
			sb.append("\n");
			sb.append(dateContainer.toString());
		}
		TimeContainer timeContainer = getTimeContainer();
		if (timeContainer != null) {
			sb.append("\n");
			sb.append(timeContainer.toString());
		}
		return sb.toString();
	}
}
