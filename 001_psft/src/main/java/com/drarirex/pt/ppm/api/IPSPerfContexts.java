package com.drarirex.pt.ppm.api;

import com.drarirex.pt.ppm.agent.TransInternal;

/**
 * Up to three contexts of a transaction, each a context id (2 client IP, 3 session,
 * 6 service...) with its value.
 */
public class IPSPerfContexts {

	/** Number of context slots. */
	public static final int SLOTS = 3;

	private TransInternal m_owner;
	private int[] m_ids = new int[SLOTS];
	private String[] m_values = new String[SLOTS];

	public IPSPerfContexts(TransInternal owner) {
		m_owner = owner;
	}

	/** Sets slot 0..2; a null value clears the slot's text. */
	public void set(int idx, int ctxId, String value) {
		if (idx < 0 || idx >= SLOTS) {
			IPSPerfLogger logger = (m_owner == null) ? null : m_owner.getLogger();
			if (logger != null)
				logger.log("Invalid context index: " + idx);
			return;
		}
		m_ids[idx] = ctxId;
		m_values[idx] = value;
	}

	/** A copy of the context ids, slot by slot. */
	public int[] getIDs() {
		return (int[]) m_ids.clone();
	}

	/** A copy of the context values, slot by slot. */
	public String[] getContexts() {
		return (String[]) m_values.clone();
	}
}
