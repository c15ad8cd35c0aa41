package com.drarirex.pt.ppm.api;

/**
 * A transaction reported in one record (action atomic) under the parent correlator sCorrelator.
 */
public interface IPSPerfSummaryTrans {

	public void send(String sCorrelator, int status, IPSPerfParams params, IPSPerfContexts contexts, String data);

	public void send(String sCorrelator, long time, int status, IPSPerfParams params, IPSPerfContexts contexts, String data);

	public IPSPerfContexts newContexts();

	public IPSPerfParams newParams();

	public IPSPerfLogger getLogger();
}
