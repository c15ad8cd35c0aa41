// Stand-in for com.ibm.websphere.management.configservice.ConfigService, the WebSphere
// configuration repository: resolves containment paths, queries config objects under a scope and
// reads their attributes.
package com.ibm.websphere.management.configservice;

import javax.management.AttributeNotFoundException;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

public interface ConfigService {

	/** Objects named by a containment path such as "Node=n1:Server=s1"; empty when none. */
	ObjectName[] resolve(Session session, String containmentPath) throws ConfigServiceException, ConnectorException;

	/** Objects of the pattern's type under scope (the whole cell when scope is null). */
	ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
		throws ConfigServiceException, ConnectorException;

	Object getAttribute(Session session, ObjectName configObject, String attrName)
		throws ConfigServiceException, ConnectorException, AttributeNotFoundException;

	void discard(Session session) throws ConfigServiceException, ConnectorException;
}
