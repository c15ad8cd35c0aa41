/*
 * Buffers data items bound for one URL and ships them in batches from its own daemon thread.
 * enqueue adds to the Buffer and wakes the thread once the count reaches 80% of the max batch;
 * otherwise the thread polls every half second and sends whatever is pending. Each batch is
 * written as a UTF-8 SOAP notification set and POSTed with the client id as a pscolid cookie. On
 * an IOException the batch goes back into the buffer and the client stops and asks the manager to
 * cancel it, while externalShutdown hands every unsent item, including an in-flight batch, back to
 * the caller. shutdownBarrier serializes transmission with that hand-over.
 */
package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.common.Buffer;
import com.drarirex.pt.ppm.common.IData;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import psft.pt8.pshttp.PSHttp;
import psft.pt8.pshttp.PSHttpFactory;

public class PPMIClient implements Runnable {
      /**
       * Milliseconds the worker waits per poll before checking the buffer again.
       */
      private static final int PAUSE_TIME = 500;                 // one half of a second
      /**
       * Milliseconds, sent as the PSTimeout request header.
       */
      private static final int TRANSMISSION_TIMEOUT = 60000;     // one minute

      private String          m_sUrl;
      private String          m_sId;
      private PPMIClientGroup m_group;
      private Buffer          m_buffer;
      private boolean         m_bRunning;
      private boolean         m_bShutdown = false;
      private int             m_dropped;
      private int             m_nMaxBatch;
      /**
       * Wake-up threshold is m_nMaxBatch * 0.8, so a max batch of 100 wakes the worker at 80
       * items; with no limit the count never reaches it and only polling sends.
       */
      private static final double FILL_RATIO = 0.8;  // Send when 4/5 full
      /**
       * Batch taken from the buffer but not yet finished; set under this object's lock, cleared
       * under shutdownBarrier, and pushed back by externalShutdown if still set.
       */
      private List            m_outstanding;

      // Statistics from PPMIClient
      private long m_bytesProcessed  = 0;
      private long m_itemsProcessed  = 0;
      private int  m_totalRetries    = 0;
      private long m_maxBufferSize  = 0;
      private long m_avgBufferSize  = 0;
      /**
       * Weight of the old value in the moving average of buffer size.
       */
      private static int AVG_WEIGHT = 100;

      private Object shutdownBarrier = new Object();
      private long m_lastTransmitTime= 0;

      private PSHttpFactory m_fac;

      /**
       * URL hash cached for the group's hash-based routing.
       */
      private int m_hashCode;
    PPMIClient(String sUrl, String sId, PPMIClientGroup group, int nMaxBatch, int bufferSize)
               throws MonitorException
    {
      try {
    	// Only checks that the URL parses; a MalformedURLException is wrapped in MonitorException.
    	new URL(sUrl);
      }
      catch(MalformedURLException e) {
    	throw new MonitorException(e.getMessage(), e);
      }
      m_sUrl        = sUrl;
      m_hashCode = m_sUrl.hashCode();      
      m_sId         = sId;
      m_group       = group;
    
      m_nMaxBatch = nMaxBatch;
      // Zero or a negative value means batches are unlimited.
      if( m_nMaxBatch <= 0 )
        m_nMaxBatch = Integer.MAX_VALUE;
      m_buffer      = new Buffer(false, bufferSize);
      m_dropped = 0;

      m_fac = new PSHttpFactory();
      // Called on the class rather than on m_fac, so it is not tied to this instance's factory.
      PSHttpFactory.setDebugStream(System.out);
     
      MonitorContext.get().
         log("New PPMIClient Id:" + sId + 
        		" Url:" + sUrl + " Group:" + group.getName());
    }

    public void enqueue(List items)
    {
      // The value returned by Buffer.add is accumulated into m_dropped.
      m_dropped += m_buffer.add(items);
      // Notifies while holding this object's monitor, the one the worker waits on.
      if(m_buffer.count() >= (m_nMaxBatch*FILL_RATIO)) {
        synchronized(this)
        {
          notify();
        }
      }
    }
    public void enqueue(IData item)
    {
      m_dropped += m_buffer.add(item);
      if(m_buffer.count() >= (m_nMaxBatch*FILL_RATIO)) {
        synchronized(this)
        {
          notify();
        }
      }
    }

    public String getUrl()
    {
      return m_sUrl;
    }

    int carpHash(){
    	return m_hashCode;    	
    }

    public String getID()
    {
      return m_sId;
    }

    public PPMIClientGroup getGroup() {
      return m_group;
    }
    public String getGroupName() {
      return m_group.getName();
    }

    public void run()
    {
      while(m_bRunning)
      {
        try
        {
          List l;

          synchronized(this)
          {
            // Waits up to PAUSE_TIME at a time and breaks out as soon as any item is present, so
            // even a single item is sent within about half a second.
            while( (m_buffer.count() < (m_nMaxBatch*FILL_RATIO)) && m_bRunning )
            {
              try { wait(PAUSE_TIME); } catch(InterruptedException e) {}
              if( m_buffer.count() > 0 )
                break;
            }
            // stop() clears the flag and notifies, and the worker returns here without sending.
            if(!m_bRunning)
              return;

            int size = m_buffer.size();
            if( size > m_maxBufferSize )
              m_maxBufferSize = size;
            // Integer moving average; for example an average of 1000 and a size of 2020 give
            // (100000 + 2020) / 101 = 1010.
            m_avgBufferSize = ((m_avgBufferSize * AVG_WEIGHT) + size) / (AVG_WEIGHT + 1);
            if (m_group.getManager().isTracing()) {
              MonitorContext.get().trace(m_sId +
                  ": BufferSize: " + size);
            }
            // Takes at most m_nMaxBatch items; the rest stay buffered for the next round.
            l = m_buffer.flip(m_nMaxBatch);
            m_outstanding = l;

            if (m_buffer.getDropped() > 0) {
              MonitorContext.get().
                log("Dropped: " + m_buffer.getDropped());
              sendDroppedEvent(m_buffer.getDropped());
            }

            // Buffer size before the flip minus size after, i.e. the size of what was just taken.
            m_bytesProcessed += size - m_buffer.size();
            m_itemsProcessed += l.size();
          }
          boolean ok;
          synchronized(shutdownBarrier)
          {
            // Already handed over by externalShutdown together with the buffer.
            if(m_outstanding != l)
              return;
            ok = transmit(l);
            m_outstanding = null;
          }
          // transmit returns false only after an IOException, which ends this client.
          if(!ok)
          {
            internalShutdown();
          }
        }
        catch(Exception x)
        {
          MonitorContext.get().
          log("Unexpected Exception: " + x.getMessage(), x);
        }
      }
    }

    /**
     * Returns false only on an IOException; a non-200 status drops the chunk with a log entry and
     * a data-lost event, yet still returns true.
     */
    private boolean transmit(List dataItems){
    	m_lastTransmitTime = System.currentTimeMillis();
    	
    	if (m_group.getManager().isTracing()) {
            MonitorContext.get().trace(m_sId +
                ": Transmit request: " + dataItems.size());
          }

          int code = 0;
          // run already holds shutdownBarrier when it calls this; Java monitors are reentrant, so
          // there is no self-deadlock.
          synchronized(shutdownBarrier)
          {
            try {
              long start = System.currentTimeMillis();
              if ((code = _transmit(dataItems)) != 200) {
                MonitorContext.get().
                log(m_sId + ": received " + code + " code. Chunk ignored.");
                sendDataLostEvent();
              }

              if (m_group.getManager().isTracing()) {
                MonitorContext.get().trace(m_sId + ": " +
                    dataItems.size() + " items transmitted at" +
                    start + " time:" +
                    (System.currentTimeMillis() - start));
              }
            }
            catch(IOException iox){
              m_totalRetries++;
              MonitorContext.get().
                log("PPMIClient " + m_sId + " is unreachable. Giving up...", iox);
              sendLostClientEvent();
              // The failed batch goes back into the buffer so externalShutdown can hand it on for
              // redistribution.
              m_buffer.pushBack(dataItems);
              return false;
            }
          }
          return true;
    }
    private int _transmit(List chunk)
      throws IOException {
      PSHttp   http = m_fac.create(m_sUrl);
      http.setRequestMethod("POST");
      http.setRequestProperty("PSTimeout", "" + TRANSMISSION_TIMEOUT);
      http.setRequestProperty("Cookie", "pscolid=" + m_sId);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter os = new PrintWriter(new BufferedWriter(new OutputStreamWriter(baos,"UTF-8")));

      SOAPGen.notificationSet(os, chunk);
      os.flush();

      http.send(baos.toByteArray());


      int code = http.getResponseCode();
      http.getContent();
      return code;
    }

    public void start()
    {
      if(!m_bRunning)
      {

        Thread t = new Thread(this);
        t.setDaemon(true);
        // The flag is set before the thread starts, so run does not see false and exit at once.
        m_bRunning = true;
        t.start();

        if (m_group.getManager().isTracing()) {
          MonitorContext.get().
            trace(m_sId + ": started");
        }
      }
    }
    public synchronized void stop()
    {
      m_bRunning = false;
      notify();
      if (m_group.getManager().isTracing()) {
        MonitorContext.get().
          trace(m_sId + ": stopped");
      }
    }
    public boolean isRunning()
    {
      return m_bRunning;
    }

    /**
     * Called from the worker after a failed transmission; stops the loop and has the manager
     * cancel this client by id.
     */
    private void internalShutdown()
    {
      if (m_group.getManager().isTracing()) {
        MonitorContext.get().
          trace(m_sId + ": internalShutdown. Requesting shutdown.");
      }

      m_bShutdown = true;

      stop();
      m_group.getManager().cancelPPMIClient(m_sId);
    }
    /**
     * Calls stop first so the worker takes no new batch, then waits on shutdownBarrier for any
     * transmission in progress. A batch the worker has flipped but not yet sent is pushed back
     * here, and the worker's identity check then makes it return without sending.
     */
    public List externalShutdown()
    {
      if (m_group.getManager().isTracing()) {
        MonitorContext.get().
          trace(m_sId + ": externalShutdown");
      }

      m_bShutdown = true;

      stop();
      List list;
      synchronized(shutdownBarrier)
      {
        if(m_outstanding != null)
        {
          m_buffer.pushBack(m_outstanding);
          m_outstanding = null;
        }
        if (m_group.getManager().isTracing()) {
          MonitorContext.get().trace(m_sId + ": returning "
              + m_buffer.count() + " items for redistribution");
        }
        // flip() with no limit drains the buffer, and the drained list is returned for
        // redistribution.
        list = m_buffer.flip();
      }
      return list;
    }

    /**
     * Reports through the manager's reporting agent only when one exists; every exception is
     * swallowed so reporting cannot disturb the worker.
     */
    private void sendDroppedEvent(int nDropped)
    {
      try {
        PPMIClientManager m = m_group.getManager();
        IPSPerf perf = m.getReportingAgent();
        if (perf != null) {
          IPSPerfEvent ev = perf.newEvent(1, 801, 3);
          IPSPerfParams p = ev.newParams();
          p.setCounter(0, nDropped);
          p.setGauge(1, m_buffer.size());
          p.setString(6, m_sUrl);
          ev.send(p,null);
        }
      }
      catch(Exception e) {} 
    }

    private void sendLostClientEvent(){
    	try {
            PPMIClientManager m = m_group.getManager();
            IPSPerf perf = m.getReportingAgent();
            if (perf != null) {
              IPSPerfEvent ev = perf.newEvent(1, 802, 3);
              IPSPerfParams p = ev.newParams();
              p.setString(6, m_sUrl);
              ev.send(p,null);
            }
          }
          catch(Exception e) {} 
    	
    }

    private void sendDataLostEvent(){
    	try {
            PPMIClientManager m = m_group.getManager();
            IPSPerf perf = m.getReportingAgent();
            if (perf != null) {
              IPSPerfEvent ev = perf.newEvent(1, 803, 3);
              IPSPerfParams p = ev.newParams();
              p.setString(6, m_sUrl);
              ev.send(p,null);
            }
          }
          catch(Exception e) {} 
    	
    }

    /**
     * Sends the whole buffer on the caller's thread, with the same barrier and failure handling as
     * the worker, but does not shut the client down on failure.
     */
    public boolean route() {
      List l = m_buffer.flip();
      return transmit(l);
    }

    /**
     * Skips shutdownBarrier and the status check; returns true for any HTTP status and false only
     * on an IOException.
     */
    public boolean routeNow() {
      try {
        List l = m_buffer.flip();
        _transmit(l);
        return true;
      }
      catch(IOException iox) { }
        return false;
    }

    public int getCurrentBufferCount() {
      return m_buffer.count();
    }
    public int getCurrentBufferSize() {
      return m_buffer.size();
    }
    public int getMaxBufferSize() {
      return m_buffer.getMaxSize();
    }
    public int getMaxBatch() {
      return m_nMaxBatch;
    }

    public long getBytesProcessed() {
      return m_bytesProcessed;
    }
    public long getItemsProcessed() {
      return m_itemsProcessed;
    }
    public int getTotalRetries () {
      return m_totalRetries;
    }
    /**
     * Largest buffer size seen by the worker when taking a batch, unlike getMaxBufferSize, which
     * asks the Buffer itself.
     */
    public long getPastMaxBufferSize() {
      return m_maxBufferSize;
    }
    public long getPastAvgBufferSize() {
      return m_avgBufferSize;
    }

    public long getLastTransmitTime(){
    	return m_lastTransmitTime;
    }
  }
