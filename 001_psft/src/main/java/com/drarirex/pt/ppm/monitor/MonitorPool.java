/*
 * Keeps a list of peer monitor URLs and, when more than one valid URL is configured, runs a daemon
 * thread that periodically POSTs a SOAP sync request to each peer, carrying an XOR hash of the
 * membership and the manager's client hash. A peer that answers 404 is then asked for its collator
 * set, which is deserialized under a class allow-list and registered with the client manager
 * through addPPMIClient. broadcast pushes a caller-supplied payload to every member. Membership
 * lives in one list guarded by the object lock, and both the sync thread and broadcast iterate a
 * cloned snapshot so setMembership can replace the list while HTTP calls are in flight.
 */
package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.common.PPMIClientInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import psft.pt8.pshttp.PSHttp;
import psft.pt8.pshttp.PSHttpFactory;
import psft.pt8.pshttp.PSKeyStore;

public class MonitorPool implements NetConstants, Runnable {
  /**
   * Membership as URL strings, or null when none is configured; setMembership replaces it whole,
   * and other code reads it only under the lock or through a clone.
   */
  private ArrayList m_monitors = null;    
  private PSHttpFactory m_fac = null;
  private PPMIClientManager m_monitor;
  /**
   * The sync loop runs only while this flag is set and the current thread is m_thread, so clearing
   * the flag stops the loop after its current round and sleep.
   */
  private volatile boolean isRunning = false;
  private volatile Thread m_thread = null;
  /**
   * Milliseconds handed to Thread.sleep between sync rounds.
   */
  private int m_nSyncInterval;

  public MonitorPool(Collection monitors, PPMIClientManager monitor,
          int nSyncInterval, PSKeyStore keystore,
          String nodeAlias, String nodePass) {
    m_monitor = monitor;
 
    m_fac = new PSHttpFactory();
    // A keystore or certificate failure is only logged; the factory is still used below, just
    // without the node certificate.
    try {
      if (keystore != null) {
        m_fac.setKeyStore(keystore);
        m_fac.setCertificateKey("NODE", nodeAlias, nodePass);
      }
    }
    catch (Exception e) {
      MonitorContext.get().log("Failed to setup SSL keystore.", e);
    }
    m_nSyncInterval = nSyncInterval;
    // This may start the sync thread from the constructor, so m_nSyncInterval and the factory must
    // already be set.
    setMembership(monitors);
  }

  public synchronized void setMembership(Collection monitors) {
    if (monitors != null) {
      // Works on a copy, so the removals below never touch the caller's collection.
      m_monitors = new ArrayList(monitors);
    	Iterator i = m_monitors.iterator();
    	while(i.hasNext()){
	        String url = (String)i.next();
	        if (m_monitor.isTracing())
	          MonitorContext.get().
	              trace("Pool Member: " + url);
	        try {
	          URL u = new URL(url);
            if (!u.getProtocol().toLowerCase().startsWith("http")) {
              // Removal goes through the iterator, which avoids a ConcurrentModificationException
              // in this loop.
              i.remove();
              MonitorContext.get().
                  log(url + " invalid pool url, only http/https allowed");  
            }
	        }
	        catch (MalformedURLException mue) {
            i.remove();
	          MonitorContext.get().
	              log(url + " invalid pool url, " + mue.getMessage());
	        }
	        
    	}
    }
    else
      m_monitors = null;
    // Counts only URLs that survived filtering; for example one valid and one malformed URL leaves
    // size 1, and no thread is started.
    if(m_monitors != null && m_monitors.size() > 1){
	    // An already running thread is not restarted; it picks up the new list on its next round
	    // because it clones m_monitors every round.
	    if(!isRunning) {
	        Thread t = new Thread(this);
	        t.setDaemon(true);
	        m_thread = t;
	        isRunning = true;
	        t.start();
	        if (m_monitor.isTracing())
	          MonitorContext.get().
	              trace("Pool Thread Started");
	    }
    }else{
    	isRunning = false;
    	 if (m_monitor.isTracing())
             MonitorContext.get().
                 trace("No pool configured, thread not started");            
    }
  }

  /**
   * Returns the peer's collection of PPMIClientInfo, or null when the peer answers 404 or any I/O
   * or class error occurs, each of which is logged.
   */
  private Collection requestCollatorSet(String peer) {
    Collection res = null;

    try {
      if (m_monitor.isTracing())
        MonitorContext.get().
            trace("Requesting Collators from " + peer);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter os = new PrintWriter(baos);
      SOAPGen.requestCollatorSet(os);
      os.flush();

      PSHttp    http = m_fac.create(peer);

      http.setRequestMethod("POST");
      http.setRequestProperty("PSTimeout", "5000");
      http.setRequestProperty("PSMEMID", "" + m_monitor.getId());
      http.setRequestProperty("PSSYSID", "" + m_monitor.getSystemGUID());
      http.send(baos.toByteArray());
      int code = http.getResponseCode();
      if (code == 200) {
        // resolveClass rejects any class outside isCollatorSetClass before it is resolved, so
        // readObject fails with InvalidClassException, an IOException caught and logged below.
        ObjectInputStream in = new ObjectInputStream(http.getCurrentInputStream()) {
          protected Class resolveClass(ObjectStreamClass desc)
              throws IOException, ClassNotFoundException {
            if (!isCollatorSetClass(desc.getName()))
              throw new InvalidClassException(desc.getName(),
                  "unexpected class in collator set");
            return super.resolveClass(desc);
          }
        };
        try {
          res = (Collection)in.readObject();
        } finally {
          in.close();
          http.disconnect();
        }
      } else if (code == 404) {
        if (m_monitor.isTracing())
          MonitorContext.get().
              trace("ignoring uninitialized monitor :" + peer);
      }else
        throw new IOException("Server returned with code " + code);
    }
    catch (IOException iox) {
      MonitorContext.get().
          log("Couldn't broadcast to " + peer + ": "+ iox.getMessage());
    }
    catch (ClassNotFoundException cnfe) {
      MonitorContext.get().
          log("Couldn't broadcast to " + peer + ": "+ cnfe.getMessage());
    }
    return res;
  }

  /**
   * Allow-list for the collator-set stream: PPMIClientInfo, any class under java.util, a few boxed
   * and String types, and Object arrays.
   */
  private static boolean isCollatorSetClass(String name) {
    return name.equals(PPMIClientInfo.class.getName())
        || name.startsWith("java.util.")
        || name.equals("java.lang.String")
        || name.equals("java.lang.Number")
        || name.equals("java.lang.Integer")
        || name.equals("java.lang.Long")
        || name.equals("java.lang.Boolean")
        || name.equals("[Ljava.lang.Object;");
  }

  /**
   * Sends the same bytes to every member in a snapshot; a failure for one peer is logged and the
   * loop moves on, and a non-null clientId goes out as a pscolid cookie.
   */
  public void broadcast(byte[] data, String clientId) {
    Iterator i;
    synchronized (this) {    	
    	// Clones under the lock so the HTTP calls below run without holding it.
    	i = m_monitors == null ? new ArrayList().iterator() : ((Collection)m_monitors.clone()).iterator();
    }
  	    while(i.hasNext()){
    		String url = (String)i.next();
    		try {
    			PSHttp   http = m_fac.create(url);
    	        http.setRequestMethod("POST");
    			http.setRequestProperty("PSTimeout", "5000");
    			http.setRequestProperty("PSMEMID", "" + m_monitor.getId());
    			http.setRequestProperty("PSSYSID", "" + m_monitor.getSystemGUID());
    			if (clientId != null)
    			  http.setRequestProperty("Cookie", "pscolid=" + clientId);
    			http.send(data);

    			int code = http.getResponseCode();
    			http.getContent();
            
    			// A non-200 status is turned into an IOException so it is logged by the same
    			// handler as transport failures.
    			if(code != 200)
    				throw new IOException("Server returned with code " + code);

    			if (m_monitor.isTracing())
    			  MonitorContext.get().
    			  trace("Broadcasted to " + url);    			
    		}
    		catch (IOException iox) {
    			MonitorContext.get().
    			log("Couldn't broadcast to " + url + ": "+ iox.getMessage());
    		}
    		
      }
    
  }
  /**
   * XOR of the URL hash codes, so it does not depend on list order; null and empty lists both give
   * "0", and two equal URLs cancel each other out.
   */
  public synchronized String getMonitorHash(){
	  int res = 0;
	  if (m_monitors == null)
		  return "" + res;
	  Iterator i = m_monitors.iterator();
	  while(i.hasNext()){
		  res ^= i.next().hashCode();
	  }
	  return "" + res;
  }
  public String getClientHash(){
	  return m_monitor.getClientHash();
  }
  
  /**
   * Registers each received client with the manager; a MonitorException for one entry is logged
   * and the rest are still added, and null input does nothing.
   */
  private void updatePPMIClients(Collection clients) {
    if (clients != null) {	  
    	if (m_monitor.isTracing())
    	      MonitorContext.get().
    	      trace("updating PPMIClients");
    	Iterator i = clients.iterator();
    	while(i.hasNext()){
    	  PPMIClientInfo info = (PPMIClientInfo) i.next();
    	  try{
    		  m_monitor.addPPMIClient(info.listener, info.group,info.maxBatch,info.id);
    	  }catch(MonitorException x){
    		  MonitorContext.get().
    	      log("Couldn't add PPMIClient: " + info.listener + " " + info.id);
    	  }    	  
      }
    }    
  }

  public void run() {

    // Exits once isRunning is cleared or another thread has been recorded in m_thread.
    while(isRunning && m_thread == Thread.currentThread()) {
      if (m_monitor.isTracing())
          MonitorContext.get().
          trace("send state update");

      byte[] data;
      String url;
      Iterator i;
      synchronized (this) {
    	  // Snapshot taken under the lock so membership changes during this round do not disturb
    	  // the iteration.
    	  i = m_monitors == null ? new ArrayList().iterator() : ((Collection)m_monitors.clone()).iterator();
      }
        while(i.hasNext()){
          
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          PrintWriter os = new PrintWriter(baos);
          // The request is rebuilt for every peer, so each one carries the hashes current at that
          // moment.
          SOAPGen.syncRequest(os,getMonitorHash(), getClientHash());

          os.flush();
          data = baos.toByteArray();          
          url = (String)i.next();
          try {
              PSHttp   http = m_fac.create(url);
          	  http.setRequestMethod("POST");
          	  http.setRequestProperty("PSTimeout", "5000");
          	  http.setRequestProperty("PSMEMID", "" + m_monitor.getId());
          	  http.setRequestProperty("PSSYSID", "" + m_monitor.getSystemGUID());
          	  http.send(data);

              int code = http.getResponseCode();
              http.getContent();

              // A 404 makes this monitor pull the collator set from the same peer and merge it
              // into its own clients.
              if(code == 404) {
          	    MonitorContext.get().
          	    log("Cache update requested from " + url);

          	    Collection clients = requestCollatorSet(url);
          	    updatePPMIClients(clients);
              }
              else if(code != 200){
          	    throw new IOException("Server returned with code " + code);
              }
              else if (m_monitor.isTracing())
          	    MonitorContext.get().
          	    trace("send hashes to " + url);
          }
          catch (IOException iox) {
        	  MonitorContext.get().
        	  log("Couldn't send hash to " + url + ": " + iox.getMessage());
          }
        }
      try {
    	// Sleeps outside the lock; an interrupt just ends the sleep early and starts the next
    	// round.
    	Thread.sleep(m_nSyncInterval);
      }
      catch (InterruptedException x) {
      }
     }
   }

}
