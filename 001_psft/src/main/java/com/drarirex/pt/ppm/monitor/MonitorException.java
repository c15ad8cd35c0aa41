package com.drarirex.pt.ppm.monitor;

/**
 * A request the monitor cannot serve.
 */
public class MonitorException extends Exception
{
	static final long serialVersionUID = 1L;

	public MonitorException(String msg)
	{
		super(msg);
	}

	public MonitorException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
