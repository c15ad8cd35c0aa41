/*
 * Runs the GetCustomer command bean twice, looking up two customer numbers and printing each
 * returned record's fields.
 */
package sample.cics;

import sample.cics.data.CustomerInfo;

public class TestCustomerCommandBean {

    /**
     * Test the GetCustomer command bean
     */
    public static void main(String[] args) {
		try {
			// Constructing the bean also builds its CustomerImpl, which configures the gateway
			// connection factory, so configuration failures surface here.
			GetCustomer proxy = new GetCustomer();
			
			// Create an input bean				
			CustomerInfo inputBean =
				new CustomerInfo();								
						
			inputBean.setCustomerNumber("12345");

			proxy.setArg(inputBean);
			
			// Execute the service
			proxy.execute();

			// Retrieve the output
            CustomerInfo outputBean = proxy.getCustomerInfo();
            
            System.out.println(
            		"\nCustomerNo:" + outputBean.getCustomerNumber() 
					+ "\ncustomer First Name:" + outputBean.getFirstName()
					+ "\ncustomer Last Name:" + outputBean.getLastName()
					+ "\nAddress:" + outputBean.getStreet()
					+ " \nCity:" + outputBean.getCity()
					+ " \nCountry:" + outputBean.getCountry()
					+ " \nphone:" + outputBean.getPhone());

	 		CustomerInfo input1 =
				new CustomerInfo();								
						
			input1.setCustomerNumber("4444");

			// The same bean is reused; execute replaces customerInfo with the new result, so
			// outputBean1 reflects customer 4444 only.
			proxy.setArg(input1);
			
			// Execute the service
			proxy.execute();

			// Retrieve the output

			CustomerInfo outputBean1 = proxy.getCustomerInfo();  
			                  
            System.out.println(
				"\nCustomerNo:" + outputBean1.getCustomerNumber() 
					+ "\ncustomer First Name:" + outputBean1.getFirstName()
					+ "\ncustomer Last Name:" + outputBean1.getLastName()
					+ "\nAddress:" + outputBean1.getStreet()
					+ " \nCity:" + outputBean1.getCity()
					+ " \nCountry:" + outputBean1.getCountry()
					+ " \nphone:" + outputBean1.getPhone());
			
    	} catch (Exception e) {
    		// Any failure, including a ResourceException from the connection or interaction, is
    		// printed and ends the run without further lookups.
    		e.printStackTrace();
    	}
    }
}
