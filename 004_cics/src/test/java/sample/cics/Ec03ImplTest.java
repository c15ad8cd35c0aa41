package sample.cics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.resource.ResourceException;

import org.junit.Test;

import sample.cics.data.EC03ChannelRecord;
import sample.cics.data.InputContainer;

public class Ec03ImplTest {

	private static EC03ChannelRecord channel(String input) throws ResourceException {
		InputContainer container = new InputContainer();
		container.setInputContainer_inputcontainer(input);
		EC03ChannelRecord record = new EC03ChannelRecord();
		record.setInputContainer(container);
		return record;
	}

	@Test
	public void ec03ReturnsDateTimeLengthAndMessage() throws Exception {
		String before = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		EC03ChannelRecord out = new Ec03Impl().invoke(channel("Boo"));
		String after = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		String date = out.getDateContainer().getDatestring();
		assertTrue(date, date.equals(before) || date.equals(after));
		assertTrue(out.getTimeContainer().getTimestring().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(3, out.getLengthContainer().getInputlength());
		assertTrue(out.getOutputContainer().getOutputstring().endsWith("Boo"));
		assertEquals("Boo", out.getInputContainer().getInputContainer_inputcontainer());
	}
}
