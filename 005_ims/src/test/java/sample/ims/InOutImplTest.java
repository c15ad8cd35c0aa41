package sample.ims;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ibm.connector2.ims.ico.IMSDFSMessageException;

import sample.ims.data.INOUTMSG;
import sample.ims.data.Inoutmsg_ws__customer;

public class InOutImplTest {

	private static INOUTMSG message(String trcd, String... names) {
		INOUTMSG msg = new INOUTMSG();
		msg.setWs__trcd(trcd);
		Inoutmsg_ws__customer[] customers = new Inoutmsg_ws__customer[names.length];
		for (int i = 0; i < names.length; i++) {
			customers[i] = new Inoutmsg_ws__customer();
			customers[i].setWs__cust__name(names[i]);
			customers[i].setWs__cust__number("CN00" + (i + 1));
		}
		msg.setWs__customer(customers);
		msg.setIndx((short) names.length);
		msg.setWs__ll((short) msg.getSize());
		return msg;
	}

	@Test
	public void sks7AnswersWithTheCustomersSent() throws Exception {
		INOUTMSG out = new InOutImpl().runInOut(message("SKS7 ", "Jane Doe", "John Roe", "Mary Major"));
		assertEquals(3, out.getIndx());
		Inoutmsg_ws__customer[] customers = out.getWs__customer();
		assertEquals("Mary Major          CN003", customers[2].getWs__cust__name() + customers[2].getWs__cust__number());
	}

	@Test(expected = IMSDFSMessageException.class)
	public void unknownTransactionCodeGivesDfsMessage() throws Exception {
		new InOutImpl().runInOut(message("SKS8 ", "Jane Doe"));
	}
}
