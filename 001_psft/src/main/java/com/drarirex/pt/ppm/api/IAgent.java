package com.drarirex.pt.ppm.api;

/**
 * The part of an agent a sampler sees.
 */
public interface IAgent {

	public IPSPerfEvent newEvent(int nEventSetID, int nEventID, int nFilterMask);
}
