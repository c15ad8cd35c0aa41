/*
 * Registers a notification listener that the SAX callbacks read from the request body.
 * startElement, characters and execute share m_tag and m_tagMap, so parsing must finish before
 * execute runs. Execute first handles a message forwarded by a peer monitor: it rejects a
 * different system GUID, ignores a broadcast from this monitor itself, and records the session. It
 * then checks session, start serial, listener URL and batch size in that order. Each failed check
 * writes its own code and returns false. On success it adds the client, writes 0, may broadcast to
 * peers and reports an event.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClient;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class registerNotificationListener extends PPMIClientHandler {
    private final String LISTENER="listener";
    private final String SERIAL="startSerial";
    private final String BATCH="maxBatch";
    private final String GROUP = "groupName";
    private final String INSTANCE = "instanceID";
    /**
     * Maps an element name to its trimmed text. Text is appended, so a split text run or a
     * repeated tag joins together. For example, maxBatch given as 1 and then 0 yields "10".
     */
    HashMap m_tagMap=new HashMap();
    private String m_tag = "";

    public void setVersion(String version) { } 
    /**
     * endElement does not reset m_tag, so text after a closing tag is credited to the last opened
     * element. Trimming makes plain whitespace add an empty string.
     */
    public void startElement(String name, Attributes attrs) { m_tag=name; }
    public void endElement(String name) { }

    public void characters(String text) {
        String chars=text.trim();
        String curr=(String)m_tagMap.get(m_tag);
        m_tagMap.put(m_tag, curr==null?chars:curr+chars);
    }

   public boolean execute(HttpServletRequest req, HttpServletResponse resp) throws IOException,MonitorException{
     int rc = 0;
     String url=(String)m_tagMap.get(LISTENER);
     String group = (String)m_tagMap.get(GROUP);
     String batch = (String)m_tagMap.get(BATCH);
     String serial = (String)m_tagMap.get(SERIAL);
     String id = getId(req);

     PPMIClientManager cm = PPMIClientManager.get(req);
     if (cm.isTracing()) {
    	 MonitorContext.get().trace("registerNotficationListener from "+req.getRemoteAddr());
     }

     String peerId = getPeer(req);
     // The peer branch runs only when both the peer id and the client id are present. Otherwise
     // the request is treated as coming straight from a client.
     if (peerId != null && id != null) { // the request is from our peer
           String peerSystem = getPeerSystem(req);
           // A GUID mismatch sets status 500 and throws before any SOAP body is written.
           if (!cm.getSystemGUID().equals(peerSystem)){
           	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);	
           	throw new MonitorException("Received message from a MonitorServer of a different System (" + getPeerSystem(req) 
           	+ "). Please make sure that all Monitors configured in a Cluster are connected to the same System ("+cm.getSystemGUID() + "). Message ignored." );
           }
           
           if (cm.isTracing()) {
           MonitorContext.get().trace("Received listener from peer: "+peerId+" for: "+id);
          }
           // The numeric manager id is compared in its string form, for example 3 becomes "3".
           if ((""+cm.getId()).equals(peerId)){
             // ignore broadcast from ourselves
             if (cm.isTracing()) {
             MonitorContext.get().trace("Ignoring Broadcast from myself");
             }

             SOAPGen.response(resp.getWriter(),0);
             return true; 
           }
           
           // Records the forwarded session before the session check below runs.
           cm.addPPMIClientSession(id);
     }

    //Check the sessionID
     if (!isSessionValid(req)) {
         SOAPGen.response(resp.getWriter(),101);
         return false;
     }
    // Validate serial
    if (!"0".equals(serial)) {
      MonitorContext.get().log("Invalid StartSerial");
      SOAPGen.response(resp.getWriter(), 200);
      return false;
    }
    // Validate Listener URL
    int mbatch=0; //Maximum buffer size
    try {
      new URL(url);
      mbatch = -1;
    } catch (MalformedURLException x) {
      MonitorContext.get().log("Malformed Url: "+url+" problem: "+x.getMessage());
      SOAPGen.response(resp.getWriter(), 30);
      return false;
    }

    // Validate Batch size
    try {
      // A missing tag or non-numeric text throws NumberFormatException and yields code 200. Since
      // the text is trimmed, "25" yields 25. Negative numbers are accepted.
      mbatch=Integer.valueOf(batch).intValue();
    } catch (NumberFormatException n) {
      MonitorContext.get().log("Invalid MaxBatch value", n);
      SOAPGen.response(resp.getWriter(), 200);
      return false;
    }
    // All is valid add the session and send the response
    cm.addPPMIClient(url, group, mbatch, id);
    // Success is written before the broadcast and the event, so a failure in either one comes
    // after the reply.
    SOAPGen.response(resp.getWriter(),0);

    // forward to other monitors, if necessary
    if (needForward(req)) {
      cm.broadcast(self(), id);
    }

    reportEvent(req);

    return rc == 0;
 }

  private void reportEvent(HttpServletRequest req) throws MonitorException{
  	PPMIClientManager manager = PPMIClientManager.get(req);
  	IPSPerf reportingAgent = manager.getReportingAgent();
   		if (reportingAgent != null){
    			// Parameter 6 carries the group name only when the client is known and has a
    			// group. Otherwise send gets null params.
    			IPSPerfEvent ev = reportingAgent.newEvent(1, 702, 4);
    			IPSPerfParams params = null;
    			PPMIClient client = manager.getKnownClient(getId(req));
    			if(client != null && client.getGroupName() != null){
    				params = ev.newParams();
    				params.setString(6,client.getGroupName());
    			}
    			ev.send(params,getEventExtraData(req));
   		}
  }

}
