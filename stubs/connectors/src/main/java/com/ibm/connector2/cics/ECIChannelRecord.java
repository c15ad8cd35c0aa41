// Stand-in for com.ibm.connector2.cics.ECIChannelRecord: a CICS channel, a map from container
// name to its data (String for a CHAR container, byte[] for a BIT container).
package com.ibm.connector2.cics;

import java.util.HashMap;

import javax.resource.ResourceException;
import javax.resource.cci.MappedRecord;

@SuppressWarnings({ "rawtypes", "serial" })
public class ECIChannelRecord extends HashMap implements MappedRecord {

	private String name;
	private String shortDescription;

	public ECIChannelRecord(String channelName) throws ResourceException {
		this.name = channelName;
	}

	public String getRecordName() {
		return name;
	}

	public void setRecordName(String name) {
		this.name = name;
	}

	public String getRecordShortDescription() {
		return shortDescription;
	}

	public void setRecordShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String toString() {
		return "Channel " + name + " containers " + keySet();
	}
}
