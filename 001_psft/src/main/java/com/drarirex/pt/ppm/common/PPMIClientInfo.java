package com.drarirex.pt.ppm.common;

import java.io.Serializable;

/**
 * A registered PPMI listener as one monitor passes it to a peer of its cluster.
 */
public class PPMIClientInfo implements Serializable {

    static final long serialVersionUID = 1L;

    public String listener;
    public String group;
    public int maxBatch;
    public String id;

    public PPMIClientInfo(String listener, String group, int maxBatch, String id) {
        this.listener = listener;
        this.group = group;
        this.maxBatch = maxBatch;
        this.id = id;
    }
}
