package sample.cics;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;

import sample.cics.data.CustomerInfo;

/**
 * Command bean: set the argument, call execute, then read getCustomerInfo.
 */
public class GetCustomer {
    /**
     * Built on construction, so creating a GetCustomer sets up the CICS binding, which is why its
     * constructor declares ResourceException.
     */
    private CustomerImpl proxy = new CustomerImpl();
    private CustomerInfo customerInfo;
    private CustomerInfo arg;

    /**
     * Returns the arg.
     * @return CustomerInfo
     */
    public CustomerInfo getArg() {
    	return arg;
    }

    /**
     * Sets the arg.
     * @param value the input argument
     */
    public void setArg(CustomerInfo value) {
        arg = value;
    }

    /**
     * Returns the customerInfo.
     * @return CustomerInfo
     */
    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    /**
     * Returns interactionSpec.
     * @return InteractionSpec
     */
    public InteractionSpec getInteractionSpec() {
        return proxy.getInteractionSpec();
    }

    /**
     * Sets the interactionSpec.
     * @param value The interactionSpec to set
     */
    public void setInteractionSpec(InteractionSpec value) {
        proxy.setInteractionSpec(value);
    }

    /**
     * Execute the service.
     */
    public void execute() throws ResourceException {


        CustomerInfo result = proxy.getCustomer(arg);


        // Replaced only once the call returns. If it throws, the previous result remains.
        customerInfo = result;
    }

    /**
     * Constructs a new GetCustomer command bean.
     */
    public GetCustomer() throws ResourceException {
        super();
    }
}
