package com.drarirex.pt.ppm.monitor;

/**
 * A failure the sender can recover from by trying again later, for example after registering.
 */
public class RecoverableMonitorException extends MonitorException
{
	static final long serialVersionUID = 1L;

	public RecoverableMonitorException(String msg)
	{
		super(msg);
	}
}
