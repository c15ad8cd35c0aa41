package com.drarirex.pt.ppm.api;

/**
 * Told by the agent when the monitor hands out a new filter mask or sampling rate, and before
 * each buffer flush.
 */
public interface IPSAgentStateNotifier {

	public void onFilterChange(int nFilterMask, int nSamplingRate);

	public void onBufferFlush();
}
