// Stand-in for weblogic.management.runtime.ServerRuntimeMBean, the runtime state of one WebLogic
// server (listen addresses and ports, SSL, JVM id) read by attribute name.
package weblogic.management.runtime;

import java.util.Properties;

import javax.management.AttributeNotFoundException;

public class ServerRuntimeMBean {

	private final Properties attributes;

	public ServerRuntimeMBean(Properties attributes) {
		this.attributes = attributes;
	}

	public Object getAttribute(String name) throws AttributeNotFoundException {
		String value = attributes.getProperty(name);
		if (value == null) {
			throw new AttributeNotFoundException(name);
		}
		return value;
	}
}
