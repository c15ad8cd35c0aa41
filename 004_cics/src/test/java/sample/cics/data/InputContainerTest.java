package sample.cics.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InputContainerTest {

	@Test
	public void inputIsPaddedTo16AndLongerInputRefused() {
		InputContainer container = new InputContainer();
		container.setInputContainer_inputcontainer("Boo");
		assertEquals("Boo             ", container.getString());
		try {
			container.setInputContainer_inputcontainer("Seventeen chars!!");
		} catch (IllegalArgumentException e) {
			assertEquals("IWAA0124E The value \"Seventeen chars!!\" is longer than the 16 characters"
					+ " of field inputContainer_inputcontainer.", e.getMessage());
			return;
		}
		throw new AssertionError("accepted 17 characters");
	}
}
