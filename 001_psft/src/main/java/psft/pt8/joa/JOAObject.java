package psft.pt8.joa;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This JOAObject class represents logical PS/Soft Invoke objects.  
 * It is used via derivatives of this class like CI, CIScroll, and CIRow;
 * properties and methods are dispatched by reflection on the object's interface.
 */
 
class JOAObject implements IObject, Serializable
{
	/**
	 * Method lookup uses a table cached per interface name for the whole VM and built once under
	 * the lock. Keys are upper-cased, so lookups ignore case. Overloads share one key and only one
	 * survives.
	 */
	public JOAObject(boolean bDecorate, String sNamespace, String sClass, Class interfaceThis)
	{
		m_bDecorate = bDecorate;
		m_sNamespace = sNamespace;
		m_sClass = sClass;
		m_interfaceThis = interfaceThis;
		
		// We cache the Method info here per interface class per Java VM.  
		lookUpMethods();
	}

	private void lookUpMethods()
	{
		m_mapMethods = (Map)m_mapMethodsForInterface.get(m_interfaceThis.getName());
		if (m_mapMethods == null) {
			synchronized (m_mapMethodsForInterface) {
				m_mapMethods = (Map)m_mapMethodsForInterface.get(m_interfaceThis.getName());
				if (m_mapMethods == null) {
					m_mapMethods = new HashMap();
					Method[] methods = m_interfaceThis.getDeclaredMethods();
					for (int n = 0; n < methods.length; n++) {
						Method method = methods[n];								
						m_mapMethods.put(method.getName().toUpperCase(), method);
					} 
					m_mapMethodsForInterface.put(m_interfaceThis.getName(), m_mapMethods);
				}
			}
		}		
	}

	boolean getDecorate() {
		return m_bDecorate;
	}

	/** 
	 * This method returns the DrariRex interface name of the object.
	 * @return the DrariRex interface name
	 */
	public String getClassName() {
		return m_sClass;
	}

	public String getNamespaceName() {
		return m_sNamespace;
	}

	/** 
	 * This method sets the value of the named property.
	 * @param sName the property name
	 * @param newValue the new property value
	 * @exception JOAException can be generated from the call to the implementation
	 */
	public void setProperty(String sName, Object newValue) throws JOAException {
		// A property named X needs a setX method on the interface; the lookup ignores case.
		invokeMethodHelper("set" + sName, new Object[] {newValue}, "property");
	}

	/** 
	 * This method gets the value of the named property.
	 * @param sName the property name
	 * @return the property value
	 * @exception JOAException can be generated from the call to the implementation
	 */
	public Object getProperty(String sName) throws JOAException {
		return invokeMethodHelper("get" + sName, new Object[] {}, "property");
	}

	/** 
	 * This method calls an object method.
	 * @param sName the method name
	 * @param args the list of arguments for the method
	 * @return the return object from this method, if any
	 * @exception JOAException can be generated from the call to the implementation
	 */
	public Object invokeMethod(String sName, Object[] args) throws JOAException {
		return invokeMethodHelper(sName, args, "method");
	}
	
	/**
	 * Checks the argument count and types before invoking. Primitive parameters reject null. The
	 * caller's args array can be changed in place.
	 */
	private Object invokeMethodHelper(String sName, Object[] args, String sType) throws JOAException {
		try {
			// Get the Method using reflection.
			Method method = (Method)m_mapMethods.get(sName.toUpperCase());
			if (method == null) {
				if (sType.compareToIgnoreCase("property") == 0) {
					// substring(3) strips the get or set prefix so the message names the property.
					String[] arg = { sName.substring(3) };
					throw new JOAException(((CIRow)this).getSession(), 91, 15, "Unknown property.  {%1}", arg);
				}
				throw new JOAUnknownMethodException("Unknown " + sType + " " + m_interfaceThis.getName() + "." + sName);
			}
			Class[] argTypes = method.getParameterTypes();
			if (argTypes.length != args.length) {
				throw new JOAException("Incorrect number of parameters to method " + m_interfaceThis.getName() + "." + sName);
			}
			for (int nArg = 0; nArg < args.length; nArg++) {
				Class argType = argTypes[nArg];
				Object arg = args[nArg];
				if (argType.isPrimitive()) {
					if (arg == null) {
						throw new JOAException("Incorrect parameter type passed to method " + m_interfaceThis.getName() + "." + sName + ": expected '" + argType.getName() + "' received null value for parameter #" + nArg);
					}
				}
				else if (arg != null && !argType.isInstance(arg)) {
					// A zero value passed for a byte[] parameter stands for null.
					if (argType == (byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass)
					    && isZero(arg)) {
						// An argument whose text parses as 0, given for a byte[] parameter, is
						// replaced with null in the caller's array.
						args[nArg] = null;
					}
					else {
						throw new JOAException("Incorrect parameter type passed to method " + m_interfaceThis.getName() + "." + sName + ": expected '" + argType.getName() + "' received " + arg.getClass().getName() + " for parameter #" + nArg);
					}
				}
			}
			
			// Now actually invoke the target method.
			Object oResult = method.invoke(this, args);
			
			// Decorate the result if this object requests it.
			if (m_bDecorate){
				return Session.decorateObject(oResult);
			}
			return oResult;		
		}
		catch(InvocationTargetException ite)
		{
			// A JOAException from the target is rethrown as is. Any other exception is reduced to
			// its message.
			Throwable t = ite.getTargetException();
			if (t instanceof JOAException)
				throw (JOAException)t;
			else
				throw new JOAException(t.getMessage());
		}
		catch(IllegalAccessException ite)
		{
			throw new JOAException("Access denied to method " + m_interfaceThis.getName() + "." + sName);
		}
	}
	//
	// Custom Serialization, during restoration the m_mapMethods is initialized 
	// based on the m_interfaceThis.
	//
	private void readObject(ObjectInputStream in)throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// m_mapMethods is transient, so it is looked up again from the shared cache by interface
		// name, and built as the constructor does when this VM has none yet.
		lookUpMethods();
	}

	private static boolean isZero(Object arg) {
		try {
			return Long.parseLong(arg.toString()) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	private transient Map m_mapMethods;
	private boolean m_bDecorate;
	private String m_sNamespace;
	private String m_sClass;
	private Class m_interfaceThis;
	/**
	 * Maps interface names to their maps of Methods, shared within the Java VM.
	 */
	private static Map m_mapMethodsForInterface = Collections.synchronizedMap(new HashMap());
	/**
	 * Resolved to the byte[] class on first use in invokeMethodHelper.
	 */
	static Class byteArrayClass;
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
}
