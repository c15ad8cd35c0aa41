package sample.cics;

import static org.junit.Assert.assertEquals;

import javax.resource.ResourceException;

import org.junit.Test;

import sample.cics.data.CustomerInfo;

public class CustomerImplTest {

	private static CustomerInfo lookUp(String number) throws ResourceException {
		CustomerInfo in = new CustomerInfo();
		in.setCustomerNumber(number);
		return new CustomerImpl().getCustomer(in);
	}

	@Test
	public void getCustomerFillsTheCustomerOfThatNumber() throws Exception {
		CustomerInfo out = lookUp("12345");
		assertEquals("12345 Anna Berger, 12 Harbour Road, Bristol, United Kingdom, 0117 496 0123",
				out.getCustomerNumber() + " " + out.getFirstName() + " " + out.getLastName() + ", "
						+ out.getStreet() + ", " + out.getCity() + ", " + out.getCountry() + ", " + out.getPhone());
	}

	@Test
	public void unknownNumberComesBackWithEmptyFields() throws Exception {
		CustomerInfo out = lookUp("4444");
		assertEquals("4444||", out.getCustomerNumber() + "|" + out.getLastName() + "|" + out.getPhone());
	}
}
