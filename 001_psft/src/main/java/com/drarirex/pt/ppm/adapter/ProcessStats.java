package com.drarirex.pt.ppm.adapter;

/**
 * Process statistics filled in by the native sampler.
 */
public class ProcessStats {

    /** CPU used by the process, in percent. */
    public double pcntProcCPU;
    /** CPU time used by the process so far. */
    public long processTime;
    /** Virtual memory of the process, in bytes. */
    public long procVirMem;
    /** Working set of the process, in bytes. */
    public long procWSMem;
}
