/*
 * Holds a named set of PPMIClients under one manager and spreads enqueued items across them. Each
 * item goes to the client that maximizes its key hash XOR the client's URL hash, so a given key
 * keeps going to the same client while membership is unchanged. Adding a client whose URL is
 * already present replaces the old one and passes its pending items to the newcomer. Removing a
 * client redistributes its items over the rest and removes the group from the manager once it is
 * empty. Membership changes and routing all hold the group lock.
 */
package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.common.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PPMIClientGroup {
    private ArrayList m_clients = new ArrayList();
    private PPMIClientManager m_manager;
    private String m_sGroupName;

    public PPMIClientGroup(PPMIClientManager manager, String sGroupName)   {
      m_manager = manager;
      m_sGroupName   = sGroupName;
      MonitorContext.get().
          log("New Group: " + m_sGroupName +
              " in site " + m_manager.getSite());
    }

    public void enqueue(List items) {
      if (m_manager.isTracing()) {
        MonitorContext.get().trace("Group " + m_sGroupName +
            ": Enqueueing " + items.size());
      }
      ArrayList client_cpy;
      synchronized(this) {
        if (m_clients.isEmpty()) {
          // Drop items. There is nobody to process them.
          return;
        }
        else if (m_clients.size() == 1) {
          ((PPMIClient)m_clients.get(0)).enqueue(items);
          // A single client takes the whole list with no hashing.
          return;
        }
        // Per-item routing runs under the group lock, so no client leaves while the list is routed.
        client_cpy = (ArrayList) m_clients.clone();
        Iterator i = items.iterator();
        while(i.hasNext()){
          this.enqueue((IData)i.next(), client_cpy);
        }
      }
    }

   // Picks the client whose hash XOR the item's key hash is highest
   private void enqueue(IData item, ArrayList clients){
    PPMIClient c;
    PPMIClient target = null;
    // With an empty list target stays null; enqueue(List) reaches this only with two or more
    // clients.
    int max = Integer.MIN_VALUE;
    
    final int itemHash = item.carpKey().hashCode();
    
	for( int i=0; i < clients.size();++i){
	  c = (PPMIClient)clients.get(i);
	  // For example, with itemHash 6 and client hashes 3 and 5, 6^3 = 5 beats 6^5 = 3, so the
	  // first client gets the item.
	  final int v = itemHash ^ c.carpHash();
	  if(v > max){
	  	max = v;
	  	target = c;	  	
	  }
    }
    target.enqueue(item);    
  }

  public synchronized PPMIClient find(String id){
    Iterator i = m_clients.iterator();
    PPMIClient c = null;
    while(i.hasNext())
    {
      c = (PPMIClient)i.next();
      if(c.getID().equals(id))
        return c;
    }
    return null;
  }

    public synchronized void removeClient(PPMIClient client)
    {
      if (m_manager.isTracing()) {
        MonitorContext.get().trace("Group " +
            m_sGroupName + ": removing " + client.getID());
      }
      m_clients.remove(client);
      // The session is removed from the manager under the client's id before its items are handed
      // on.
      m_manager.removeSession(client.getID());
      // The client has already been removed from the list, so its drained items are routed only to
      // the remaining members; the nested enqueue takes this same lock, which is reentrant.
      enqueue(client.externalShutdown());
      if(m_clients.isEmpty()) {
        m_manager.removeGroup(m_sGroupName);
      }
    }

    public synchronized void addClient(PPMIClient client) {
      if (m_manager.isTracing()) {
        MonitorContext.get().trace("Group " + m_sGroupName +
            ": adding " + client.getID());
      }
      PPMIClient c;
      Iterator i = m_clients.iterator();
      while(i.hasNext()){
        c = (PPMIClient)i.next();
        // Clients are matched by URL, not id, so a new registration for the same URL takes the old
        // client's place.
        if(c.getUrl().equals(client.getUrl())) {
          if (m_manager.isTracing()) {
            MonitorContext.get().trace("Group " + m_sGroupName +
                ": url found in " + c.getID() + " removing");
          }
          i.remove();
          // The old client's unsent items go straight to the replacement, not through hash
          // routing.
          client.enqueue(c.externalShutdown());
          m_manager.removeSession(c.getID());
          break;          
        }        
      }
      m_clients.add(client);
    }

  public synchronized Iterator ppmiClientIterator(){
    // Returns an iterator over a clone, so callers can iterate without holding the group lock
    // while membership changes.
    return ((List)m_clients.clone()).iterator();
  }

    public String getName() { return m_sGroupName; }
    public PPMIClientManager getManager() { return m_manager; }

  }
