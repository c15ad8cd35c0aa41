package com.drarirex.pt.ppm.api;

/**
 * Called by the agent every sample interval; it sends its measurements as events of the agent.
 */
public interface IPSPerfSampler {

	public void sample(IAgent agent);
}
