package sample.cics;

import javax.resource.ResourceException;

import sample.cics.data.EC03ChannelRecord;

/**
 * The Interface Ec03.
 */
public interface Ec03 {
	
	/**
	 * Invoke.
	 * @param inputRecord the input record
	 * @return the output record
	 * @throws ResourceException the resource exception
	 */
    EC03ChannelRecord invoke(EC03ChannelRecord inputRecord) throws ResourceException;
}
