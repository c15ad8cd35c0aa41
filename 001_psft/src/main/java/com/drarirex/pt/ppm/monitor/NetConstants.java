package com.drarirex.pt.ppm.monitor;

/**
 * Marks the classes that talk to other monitors over http.
 */
public interface NetConstants
{
}
