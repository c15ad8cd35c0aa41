// Stand-in for weblogic.jndi.Environment, which opens a JNDI context on the WebLogic server: the
// context it gives binds the local management home (MBeanHome.LOCAL_JNDI_NAME) and nothing else.
package weblogic.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import weblogic.management.MBeanHome;

public class Environment {

	private String principal;
	private Object credentials;

	public void setSecurityPrincipal(String principal) {
		this.principal = principal;
	}

	public void setSecurityCredentials(Object credentials) {
		this.credentials = credentials;
	}

	public Context getInitialContext() throws NamingException {
		InvocationHandler h = new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String name = m.getName();
				if (name.equals("lookup")) {
					String jndiName = String.valueOf(args[0]);
					if (MBeanHome.LOCAL_JNDI_NAME.equals(jndiName)) {
						return new MBeanHome();
					}
					throw new NameNotFoundException(jndiName);
				}
				if (name.equals("close")) {
					return null;
				}
				if (name.equals("toString")) {
					return "weblogic context of " + principal;
				}
				if (name.equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(proxy));
				}
				if (name.equals("equals")) {
					return Boolean.valueOf(proxy == args[0]);
				}
				throw new OperationNotSupportedException(name);
			}
		};
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class}, h);
	}
}
