package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfLogger;

/**
 * What the params and contexts objects need from the transaction or event that made them.
 */
public interface TransInternal {

	public IPSPerfLogger getLogger();
}
