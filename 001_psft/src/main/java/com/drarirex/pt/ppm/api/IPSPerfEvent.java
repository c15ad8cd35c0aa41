package com.drarirex.pt.ppm.api;

/**
 * An event type of a set; each send() records one occurrence.
 */
public interface IPSPerfEvent {

	/** Sends one occurrence stamped with the current time. */
	public void send(IPSPerfParams params, String data);

	/** Sends one occurrence stamped with time; 0 means now. */
	public void send(long time, IPSPerfParams params, String data);

	public IPSPerfParams newParams();

	public IPSPerfLogger getLogger();
}
