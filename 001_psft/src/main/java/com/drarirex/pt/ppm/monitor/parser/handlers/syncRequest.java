/*
 * Compares the monitor hash and client hash sent by a peer against this monitor's own values. The
 * SAX callbacks fill m_tagMap before execute reads it. The check runs only when the manager is
 * initialized and the peer id differs from this monitor's id, and a different system GUID first
 * causes status 500 and an exception. A monitor hash mismatch is only logged. A client hash
 * mismatch sets status 404. When the hashes match, the response keeps its default status and no
 * body is written.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class syncRequest extends PPMIClientHandler {
    private final String MONITORHASH="monitorHash";
    private final String CLIENTHASH="clientHash";
    /**
     * Holds trimmed text keyed by element name. Text for a repeated tag is appended, for example
     * clientHash given as ab and then cd yields "abcd".
     */
    HashMap m_tagMap=new HashMap();
    private String m_tag = "";
    
    public void setVersion(String version) { }
    /**
     * m_tag is not cleared at end tags, so text after a closing tag is appended to the last opened
     * element.
     */
    public void startElement(String name, Attributes attrs) { m_tag=name; }
    public void endElement(String name) { }

    public void characters(String text) {
        String chars=text.trim();
        String curr=(String)m_tagMap.get(m_tag);
        m_tagMap.put(m_tag, curr==null?chars:curr+chars);
    }


   public boolean execute(HttpServletRequest req, HttpServletResponse resp) throws IOException,MonitorException{
     String monitorhash = (String)m_tagMap.get(MONITORHASH);
     String clienthash = (String)m_tagMap.get(CLIENTHASH);


     PPMIClientManager cm = PPMIClientManager.get(req,false);
     if (cm.isTracing()) {
      MonitorContext.get().trace("syncRequest from "+req.getRemoteAddr());
     }

     if (cm.isInitialized() &&
         !(""+cm.getId()).equals(getPeer(req))) {
         //check system id to ensure this monitor belong to the same system.
           if (!cm.getSystemGUID().equals(getPeerSystem(req))){
           	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);	
           	throw new MonitorException("Received message from a MonitorServer of a different System (" + getPeerSystem(req) 
           	+ "). Please make sure that all Monitors configured in a Cluster are connected to the same System ("+cm.getSystemGUID() + "). Message ignored." );
           }
         // A missing monitorHash tag gives null, so equals fails and a difference is logged.
         if (!cm.getMonitorHash().equals(monitorhash)) {
           MonitorContext.get().log("Monitor hash difference detected me:"+cm.getMonitorHash()+" peer:"+monitorhash);
         }

         // A missing clientHash tag also counts as a difference and leads to 404.
         if (!cm.getClientHash().equals(clienthash)) {
           if (cm.isTracing()) {
           MonitorContext.get().trace("hash difference detected me:"+cm.getClientHash()+" peer:"+clienthash);
          }
           resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
         }

     } else {
       if (cm.isTracing()) {
        MonitorContext.get().trace("Self request or not initialized.");
       }
     }
     // Returns true on every path that does not throw, whatever the hashes are. The outcome
     // reaches the peer only through the HTTP status.
     return true; 
   }
}
