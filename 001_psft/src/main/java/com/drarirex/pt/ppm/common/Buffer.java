package com.drarirex.pt.ppm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Thread-safe queue of records, bounded by an estimated byte size.
 * <p>
 * In coalescing mode (agents) a record whose key() is already queued is merged into the queued
 * one with copyFrom, and a new record is queued as a clone, because a transaction instance hands
 * in the same mutable object for its start, updates and stop.
 * <p>
 * A record that does not fit is dropped when it is droppable; one that is not droppable makes
 * room by dropping the oldest droppable records. The number dropped is counted until the next
 * flip, and getDropped() keeps reporting the count of the last flip.
 */
public class Buffer {

    private boolean m_bCoalesce;
    private int m_nMaxSize;
    private int m_nSize = 0;
    private LinkedList m_items = new LinkedList();
    private HashMap m_keys = new HashMap();
    private int m_nDropping = 0;
    private int m_nDropped = 0;

    public Buffer(boolean coalesce) {
        this(coalesce, Integer.MAX_VALUE);
    }

    public Buffer(boolean coalesce, int maxBytes) {
        m_bCoalesce = coalesce;
        m_nMaxSize = maxBytes;
    }

    /**
     * @return the number of records dropped by this call
     */
    public synchronized int add(IData item) {
        if (m_bCoalesce) {
            IData queued = (IData) m_keys.get(item.key());
            if (queued != null) {
                m_nSize -= queued.size();
                queued.copyFrom(item);
                m_nSize += queued.size();
                return 0;
            }
            item = (IData) item.clone();
        }
        int size = item.size();
        int dropped = 0;
        if (m_nSize + size > m_nMaxSize) {
            if (item.isDroppable()) {
                m_nDropping++;
                return 1;
            }
            dropped = makeRoom(size);
        }
        m_items.addLast(item);
        if (m_bCoalesce)
            m_keys.put(item.key(), item);
        m_nSize += size;
        return dropped;
    }

    /**
     * @return the number of records dropped while adding the list
     */
    public synchronized int add(List items) {
        int dropped = 0;
        for (Iterator i = items.iterator(); i.hasNext();)
            dropped += add((IData) i.next());
        return dropped;
    }

    /** Takes out every queued record. */
    public synchronized List flip() {
        return flip(Integer.MAX_VALUE);
    }

    /** Takes out at most max records, oldest first; the rest stay queued. */
    public synchronized List flip(int max) {
        ArrayList l = new ArrayList(Math.min(max, m_items.size()));
        while (l.size() < max && !m_items.isEmpty()) {
            IData item = (IData) m_items.removeFirst();
            forget(item);
            l.add(item);
        }
        m_nDropped = m_nDropping;
        m_nDropping = 0;
        return l;
    }

    /**
     * Puts records taken out by flip back in front of the queue, for example after a failed send.
     * They are not checked against the size limit.
     */
    public synchronized void pushBack(List items) {
        for (int i = items.size() - 1; i >= 0; i--) {
            IData item = (IData) items.get(i);
            m_items.addFirst(item);
            m_nSize += item.size();
            // a record queued since keeps receiving the merges
            if (m_bCoalesce && !m_keys.containsKey(item.key()))
                m_keys.put(item.key(), item);
        }
    }

    /** Number of records dropped before the last flip. */
    public synchronized int getDropped() {
        return m_nDropped;
    }

    public synchronized int count() {
        return m_items.size();
    }

    /** Estimated bytes queued. */
    public synchronized int size() {
        return m_nSize;
    }

    public synchronized void setMaxSize(int maxBytes) {
        m_nMaxSize = maxBytes;
    }

    public synchronized int getMaxSize() {
        return m_nMaxSize;
    }

    private int makeRoom(int size) {
        int dropped = 0;
        Iterator i = m_items.iterator();
        while (m_nSize + size > m_nMaxSize && i.hasNext()) {
            IData item = (IData) i.next();
            if (item.isDroppable()) {
                i.remove();
                forget(item);
                dropped++;
            }
        }
        m_nDropping += dropped;
        return dropped;
    }

    private void forget(IData item) {
        m_nSize -= item.size();
        if (m_bCoalesce && m_keys.get(item.key()) == item)
            m_keys.remove(item.key());
    }
}
