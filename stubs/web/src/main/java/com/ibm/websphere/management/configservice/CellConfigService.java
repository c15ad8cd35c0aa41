// Stand-in support for com.ibm.websphere.management.configservice: the config objects of the
// cell held by CellState (one server with its HTTP transports and session manager), named
// WebSphere:_Websphere_Config_Data_Type=<type>,_Websphere_Config_Data_Id=<path>#<id>.
package com.ibm.websphere.management.configservice;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.CellState;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

class CellConfigService implements ConfigService {

	static final String TYPE_KEY = "_Websphere_Config_Data_Type";
	static final String ID_KEY = "_Websphere_Config_Data_Id";

	public ObjectName[] resolve(Session session, String containmentPath) throws ConfigServiceException {
		check(session);
		CellState cell = CellState.load();
		String node = null;
		String server = null;
		StringTokenizer parts = new StringTokenizer(containmentPath, ":");
		while (parts.hasMoreTokens()) {
			String part = parts.nextToken();
			int eq = part.indexOf('=');
			if (eq == -1) {
				throw new ConfigServiceException("Invalid containment path: " + containmentPath);
			}
			String type = part.substring(0, eq);
			String name = part.substring(eq + 1);
			if (type.equals("Node")) {
				node = name;
			} else if (type.equals("Server")) {
				server = name;
			} else if (!(type.equals("Cell") && name.equals(cell.get("was.cell")))) {
				return new ObjectName[0];
			}
		}
		if (server == null || !server.equals(cell.get("was.server"))
			|| (node != null && !node.equals(cell.get("was.node")))) {
			return new ObjectName[0];
		}
		return new ObjectName[] {name("Server", serverPath(cell) + "#Server_1")};
	}

	public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
		throws ConfigServiceException {
		check(session);
		CellState cell = CellState.load();
		if (scope != null && !scope.equals(name("Server", serverPath(cell) + "#Server_1"))) {
			return new ObjectName[0];
		}
		String type = (pattern == null) ? null : pattern.getKeyProperty(TYPE_KEY);
		List found = new ArrayList();
		if (type == null || type.equals("HTTPTransport")) {
			StringTokenizer names = new StringTokenizer(cell.get("was.transports"), ", ");
			while (names.hasMoreTokens()) {
				found.add(name("HTTPTransport", serverPath(cell) + "#" + names.nextToken()));
			}
		}
		if (type == null || type.equals("SessionManager")) {
			found.add(name("SessionManager", serverPath(cell) + "#SessionManager_1"));
		}
		return (ObjectName[]) found.toArray(new ObjectName[found.size()]);
	}

	public Object getAttribute(Session session, ObjectName configObject, String attrName)
		throws ConfigServiceException, AttributeNotFoundException {
		check(session);
		CellState cell = CellState.load();
		String type = configObject.getKeyProperty(TYPE_KEY);
		String id = configObject.getKeyProperty(ID_KEY);
		String local = (id == null) ? "" : id.substring(id.indexOf('#') + 1);
		if ("HTTPTransport".equals(type)) {
			String prefix = "was." + local + ".";
			if (cell.get(prefix + "port") == null) {
				throw new ConfigServiceException("No such object: " + configObject);
			}
			if (attrName.equals("address")) {
				AttributeList address = new AttributeList();
				address.add(new Attribute("host", cell.get(prefix + "host")));
				address.add(new Attribute("port", Integer.valueOf(cell.get(prefix + "port").trim())));
				return address;
			}
			if (attrName.equals("sslEnabled")) {
				return Boolean.valueOf(cell.is(prefix + "sslEnabled"));
			}
		} else if ("SessionManager".equals(type)) {
			if (attrName.equals("defaultCookieSettings")) {
				AttributeList cookie = new AttributeList();
				cookie.add(new Attribute("name", cell.get("was.session.cookieName")));
				if (cell.get("was.session.cookieDomain") != null) {
					cookie.add(new Attribute("domain", cell.get("was.session.cookieDomain")));
				}
				return cookie;
			}
			if (attrName.equals("tuningParams")) {
				AttributeList tuning = new AttributeList();
				tuning.add(new Attribute("invalidationTimeout",
					Integer.valueOf(cell.get("was.session.invalidationTimeout").trim())));
				return tuning;
			}
		}
		throw new AttributeNotFoundException(attrName + " of " + configObject);
	}

	public void discard(Session session) throws ConfigServiceException {
		check(session);
		session.discard();
	}

	private static void check(Session session) throws ConfigServiceException {
		if (session == null || session.isDiscarded()) {
			throw new ConfigServiceException("Session not valid");
		}
	}

	private static String serverPath(CellState cell) {
		return "cells/" + cell.get("was.cell") + "/nodes/" + cell.get("was.node") + "/servers/"
			+ cell.get("was.server") + "|server.xml";
	}

	static ObjectName name(String type, String id) {
		try {
			return new ObjectName("WebSphere:" + TYPE_KEY + "=" + type + "," + ID_KEY + "=" + id);
		} catch (javax.management.MalformedObjectNameException x) {
			throw new IllegalArgumentException(x.getMessage());
		}
	}
}
