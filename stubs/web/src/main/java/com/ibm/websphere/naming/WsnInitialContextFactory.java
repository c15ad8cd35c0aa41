// Stand-in for com.ibm.websphere.naming.WsnInitialContextFactory, the JNDI provider of a
// WebSphere server (select it with java.naming.factory.initial). Its context binds the names of
// the cell held by CellState: cell/cellname, thisNode/nodename and servername.
package com.ibm.websphere.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import com.ibm.websphere.management.CellState;

public class WsnInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable env) throws NamingException {
		InvocationHandler h = new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String name = m.getName();
				if (name.equals("lookup")) {
					String jndiName = String.valueOf(args[0]);
					CellState cell = CellState.load();
					String value = null;
					if (jndiName.equals("cell/cellname")) {
						value = cell.get("was.cell");
					} else if (jndiName.equals("thisNode/nodename")) {
						value = cell.get("was.node");
					} else if (jndiName.equals("servername")) {
						value = cell.get("was.server");
					}
					if (value == null) {
						throw new NameNotFoundException(jndiName);
					}
					return value;
				}
				if (name.equals("close")) {
					return null;
				}
				if (name.equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(proxy));
				}
				if (name.equals("equals")) {
					return Boolean.valueOf(proxy == args[0]);
				}
				if (name.equals("toString")) {
					return "WebSphere name space";
				}
				throw new OperationNotSupportedException(name);
			}
		};
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class}, h);
	}
}
