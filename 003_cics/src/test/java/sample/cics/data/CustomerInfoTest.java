package sample.cics.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class CustomerInfoTest {

	@Test
	public void commareaHasFixedLengthAndBlankPaddedFields() throws Exception {
		CustomerInfo info = new CustomerInfo();
		info.setCustomerNumber("42");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		info.write(out);
		assertEquals(130, out.size());
		// "42" then three blanks, in code page 037
		assertArrayEquals(new byte[] { (byte) 0xF4, (byte) 0xF2, 0x40, 0x40, 0x40 },
				Arrays.copyOf(out.toByteArray(), 5));
	}
}
