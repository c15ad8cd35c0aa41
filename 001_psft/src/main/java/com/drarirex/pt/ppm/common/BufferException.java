package com.drarirex.pt.ppm.common;

/**
 * Thrown when a buffered record cannot be handled.
 */
public class BufferException extends RuntimeException {

    static final long serialVersionUID = 1L;

    public BufferException(String msg) {
        super(msg);
    }
}
