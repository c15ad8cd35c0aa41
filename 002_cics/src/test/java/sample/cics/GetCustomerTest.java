package sample.cics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sample.cics.data.CustomerInfo;

public class GetCustomerTest {

	@Test
	public void executeLooksUpTheArgument() throws Exception {
		GetCustomer bean = new GetCustomer();
		CustomerInfo arg = new CustomerInfo();
		arg.setCustomerNumber("44444");
		bean.setArg(arg);
		bean.execute();
		assertEquals("Carlos Mendes, Porto", bean.getCustomerInfo().getFirstName() + " "
				+ bean.getCustomerInfo().getLastName() + ", " + bean.getCustomerInfo().getCity());
	}
}
