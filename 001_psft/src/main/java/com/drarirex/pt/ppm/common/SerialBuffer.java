package com.drarirex.pt.ppm.common;

import java.io.Serializable;
import java.util.List;

/**
 * One batch of records an agent posts to the monitor, with the header naming the agent.
 */
public class SerialBuffer implements Serializable {

    static final long serialVersionUID = 1L;

    public BufferHeaderData m_bufHead;
    public List m_data;

    public SerialBuffer(BufferHeaderData bufHead, List data) {
        m_bufHead = bufHead;
        m_data = data;
    }
}
