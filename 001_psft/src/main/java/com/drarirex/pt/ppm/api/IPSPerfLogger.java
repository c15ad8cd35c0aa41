package com.drarirex.pt.ppm.api;

/**
 * Log sink of a performance agent. trace() is only written when isTracing() is true.
 */
public interface IPSPerfLogger {

	public void log(String msg);

	public void log(String msg, Exception e);

	public void trace(String msg);

	public boolean isTracing();
}
