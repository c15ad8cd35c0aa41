package com.drarirex.pt.ppm.common;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;

/**
 * A record an agent buffers and sends to the monitor, which hands it on to PPMI listeners.
 */
public interface IData extends Serializable, Cloneable {

    /** Identifies the record in a coalescing buffer: later records with the same key merge into it. */
    public Object key();

    /** Groups records for load balancing over the clients of a PPMI group. */
    public Object carpKey();

    /** Estimated size in bytes. */
    public int size();

    /** True when the record may be dropped from a full buffer. */
    public boolean isDroppable();

    public void setHeader(BufferHeaderData header);

    /** Merges a later record with the same key into this one. */
    public void copyFrom(IData fromData);

    /** Writes the record as one PPMI notification element. */
    public void writePPMI(PrintWriter os, DateFormat PPMIDate);

    public Object clone();
}
