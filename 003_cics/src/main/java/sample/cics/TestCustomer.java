/*
 * Looks up two customer numbers, each through a newly built CustomerImpl, and prints the fields of
 * each returned record.
 */
package sample.cics;

import sample.cics.data.CustomerInfo;

public class TestCustomer {

	public static void main(String[] args) {
		try {

			CustomerInfo cinfo = new CustomerInfo();
			cinfo.setCustomerNumber("12345");
			// Construction already sets up the connection factory, so it can throw before any
			// lookup.
			Customer obj = new CustomerImpl();
			CustomerInfo output = obj.getCustomer(cinfo);
			System.out.println("\nCustomerNo:" + output.getCustomerNumber() + "\ncustomer First Name:"
					+ output.getFirstName() + "\ncustomer Last Name:" + output.getLastName() + "\nAddress:"
					+ output.getStreet() + " \nCity:" + output.getCity() + " \nCountry:" + output.getCountry()
					+ " \nphone:" + output.getPhone());

			// Reuses the same input record with only its number changed.
			cinfo.setCustomerNumber("44444");
			Customer obj2 = new CustomerImpl();
			output = obj2.getCustomer(cinfo);
			System.out.println("\nCustomerNo:" + output.getCustomerNumber() + "\ncustomer First Name:"
					+ output.getFirstName() + "\ncustomer Last Name:" + output.getLastName() + "\nAddress:"
					+ output.getStreet() + " \nCity:" + output.getCity() + " \nCountry:" + output.getCountry()
					+ " \nphone:" + output.getPhone());

		} catch (Exception e) {
			// An exception from the first lookup lands here, so the second never runs.
			e.printStackTrace();
		}

	}
}
