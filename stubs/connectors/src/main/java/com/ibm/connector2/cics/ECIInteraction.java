// Stand-in for the CCI interaction of the CICS ECI resource adapter: links to the program named
// by ECIInteractionSpec.setFunctionName in the in-process region. A channel record goes as its
// containers; any other record travels as COMMAREA bytes through javax.resource.cci.Streamable.
package com.ibm.connector2.cics;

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

public class ECIInteraction implements Interaction {

	private final Connection connection;

	ECIInteraction(Connection connection) {
		this.connection = connection;
	}

	public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException {
		if (!(spec instanceof ECIInteractionSpec))
			throw new ResourceException("Not an ECIInteractionSpec: " + spec);
		String program = ((ECIInteractionSpec) spec).getFunctionName();
		if (input instanceof ECIChannelRecord && output instanceof ECIChannelRecord) {
			CicsRegion.link(program, (ECIChannelRecord) input, (ECIChannelRecord) output);
			return true;
		}
		if (!(input instanceof Streamable) || !(output instanceof Streamable))
			throw new ResourceException("COMMAREA records must be javax.resource.cci.Streamable");
		try {
			ByteArrayOutputStream commarea = new ByteArrayOutputStream();
			((Streamable) input).write(commarea);
			byte[] reply = CicsRegion.link(program, commarea.toByteArray());
			((Streamable) output).read(new ByteArrayInputStream(reply));
		} catch (IOException e) {
			throw new ResourceException(e);
		}
		return true;
	}

	/** The reply is read back into the input record, as a COMMAREA comes back in place. */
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
