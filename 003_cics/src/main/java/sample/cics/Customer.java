/*
 * Declares one lookup that takes and returns a CustomerInfo record, possibly throwing
 * ResourceException.
 */
package sample.cics;

import javax.resource.ResourceException;

import sample.cics.data.CustomerInfo;

public interface Customer {
	CustomerInfo getCustomer(CustomerInfo customerInfo) throws ResourceException;

}
