package com.drarirex.pt.ppm.api;

/**
 * A transaction type of a set; each start() begins one instance nested in the thread's current
 * correlator.
 */
public abstract class IPSPerfTrans {

	/** Starts an instance at the current time with the agent's default timeout. */
	public abstract IPSPerfTransInst start(IPSPerfParams params, IPSPerfContexts contexts, String data);

	/** Starts an instance at time (0 means now) with timeout (0 or less means the default). */
	public abstract IPSPerfTransInst start(long time, int timeout, IPSPerfParams params, IPSPerfContexts contexts, String data);

	public abstract IPSPerfContexts newContexts();

	public abstract IPSPerfParams newParams();

	public abstract IPSPerfLogger getLogger();
}
