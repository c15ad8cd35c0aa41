package com.drarirex.pt.ppm.api;

import com.drarirex.pt.ppm.agent.TransInternal;

/**
 * The metrics of one transaction or event record: slots 0 to 5 hold numbers (gauges, numerics
 * or counters), slot 6 holds a string. An unset slot stays null and is not reported.
 */
public class IPSPerfParams {

	/** Number of numeric slots. */
	public static final int NUMBERS = 6;
	/** Index of the string slot. */
	public static final int STRING_SLOT = 6;

	private TransInternal m_owner;
	private Object[] m_metrics = new Object[NUMBERS + 1];

	public IPSPerfParams(TransInternal owner) {
		m_owner = owner;
	}

	public void setGauge(int idx, long value) {
		setNumber(idx, Long.valueOf(value));
	}

	public void setGauge(int idx, double value) {
		setNumber(idx, Double.valueOf(value));
	}

	public void setNumeric(int idx, long value) {
		setNumber(idx, Long.valueOf(value));
	}

	public void setNumeric(int idx, double value) {
		setNumber(idx, Double.valueOf(value));
	}

	public void setCounter(int idx, long value) {
		setNumber(idx, Long.valueOf(value));
	}

	public void setCounter(int idx, double value) {
		setNumber(idx, Double.valueOf(value));
	}

	/** Only slot 6 takes a string; null clears it. */
	public void setString(int idx, String value) {
		if (idx != STRING_SLOT) {
			invalid("string", idx);
			return;
		}
		m_metrics[idx] = value;
	}

	/** A copy of the seven slots, so later changes to this object do not alter a stored record. */
	public Object[] getMetrics() {
		return (Object[]) m_metrics.clone();
	}

	private void setNumber(int idx, Object value) {
		if (idx < 0 || idx >= NUMBERS) {
			invalid("number", idx);
			return;
		}
		m_metrics[idx] = value;
	}

	private void invalid(String kind, int idx) {
		IPSPerfLogger logger = (m_owner == null) ? null : m_owner.getLogger();
		if (logger != null)
			logger.log("Invalid " + kind + " metric index: " + idx);
	}
}
