/*
 * Keeps a separate LIFO stack of correlators for each thread, reached through get(), and flags
 * each correlator as on or off the stack when it is pushed or popped.
 */
package com.drarirex.pt.ppm.agent;

import java.util.ArrayList;

public class CorrelatorStack {

	ArrayList m_stack = null;

	private static ThreadLocal m_corrStack  = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new CorrelatorStack();
		}
	};
	
	public static CorrelatorStack get() {
		return (CorrelatorStack) m_corrStack.get();
	}
	
	public CorrelatorStack() {
		clear();
	}
	
	public void clear() {
		m_stack = new ArrayList();
	}
	
	public void push(Correlator c) {
		m_stack.add(c);
		c.setOnStack(true);
	}
	
	public Correlator peek() {
		if (m_stack.isEmpty())
			return null;
		else
			return (Correlator) m_stack.get(m_stack.size()-1);
	}
	
	/**
	 * Returns null on an empty stack instead of throwing.
	 */
	public Correlator pop() {
		if (m_stack.isEmpty())
			return null;
		else {
			Correlator c = (Correlator) m_stack.remove(m_stack.size()-1);
			c.setOnStack(false);
			return c;
		}
	}
	
}
