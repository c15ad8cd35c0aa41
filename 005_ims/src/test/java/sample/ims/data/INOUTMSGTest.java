package sample.ims.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class INOUTMSGTest {

	@Test
	public void sizeAndMessageSentFollowIndx() throws Exception {
		INOUTMSG msg = new INOUTMSG();
		assertEquals(17, msg.getSize());
		msg.setIndx((short) 3);
		assertEquals(17 + 3 * 25, msg.getSize());
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		msg.write(sent);
		assertEquals(92, sent.size());
		assertEquals(17 + 10 * 25, msg.getBytes().length);
	}

	@Test
	public void customerNameLongerThan20IsRefused() {
		try {
			new Inoutmsg_ws__customer().setWs__cust__name("Maximilian Mustermann");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("IWAA0124E"));
			return;
		}
		throw new AssertionError("accepted 21 characters");
	}
}
