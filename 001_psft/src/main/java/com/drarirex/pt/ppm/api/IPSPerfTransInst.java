package com.drarirex.pt.ppm.api;

/**
 * A started transaction. update() reports progress, stop() ends it with a status
 * (1 good, 2 abort, 3 failed, 4 unknown, 5 timeout).
 */
public interface IPSPerfTransInst {

	public void update(IPSPerfParams params, IPSPerfContexts contexts, String data);

	public void update(long time, IPSPerfParams params, IPSPerfContexts contexts, String data);

	public void stop(int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data);

	public void stop(int nStatus, long time, IPSPerfParams params, IPSPerfContexts contexts, String data);

	/** String form of this instance's correlator, to pass to another tier. */
	public String getCorrelator();
}
