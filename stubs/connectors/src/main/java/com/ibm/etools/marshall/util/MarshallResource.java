// Stand-in for com.ibm.etools.marshall.util.MarshallResource, the message catalogue of the
// record-marshalling runtime used by the generated data beans: a message by id from the
// MarshallResources bundle, formatted with its arguments.
package com.ibm.etools.marshall.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MarshallResource {

	private static final MarshallResource INSTANCE = new MarshallResource();

	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.etools.marshall.util.MarshallResources");

	public static MarshallResource instance() {
		return INSTANCE;
	}

	/** The message with the given id, its {0}, {1}... filled from args. */
	public String getString(String id, Object... args) {
		return MessageFormat.format(bundle.getString(id), args);
	}
}
