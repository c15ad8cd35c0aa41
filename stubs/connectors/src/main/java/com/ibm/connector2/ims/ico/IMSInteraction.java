// Stand-in for the CCI interaction of the IMS resource adapter: sends the input message's bytes
// (javax.resource.cci.Streamable) to the in-process data store and reads the reply message into
// the output record.
package com.ibm.connector2.ims.ico;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.Streamable;

public class IMSInteraction implements Interaction {

	private final Connection connection;

	IMSInteraction(Connection connection) {
		this.connection = connection;
	}

	public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException {
		if (!(spec instanceof IMSInteractionSpec))
			throw new ResourceException("Not an IMSInteractionSpec: " + spec);
		if (!(input instanceof Streamable) || !(output instanceof Streamable))
			throw new ResourceException("IMS messages must be javax.resource.cci.Streamable");
		try {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			((Streamable) input).write(message);
			byte[] reply = ImsDataStore.run(message.toByteArray());
			((Streamable) output).read(new ByteArrayInputStream(reply));
		} catch (IOException e) {
			throw new ResourceException(e);
		}
		return true;
	}

	/** The reply message is read back into the input record. */
	public Record execute(InteractionSpec spec, Record input) throws ResourceException {
		execute(spec, input, input);
		return input;
	}

	public Connection getConnection() {
		return connection;
	}

	public ResourceWarning getWarnings() {
		return null;
	}

	public void clearWarnings() {
	}

	public void close() {
	}
}
