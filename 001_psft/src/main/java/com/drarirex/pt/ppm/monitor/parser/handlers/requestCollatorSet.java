/*
 * Serves a peer monitor that asks for this monitor's registered clients. It acts only when the
 * manager is initialized and the peer id differs from this monitor's own id. It then rejects a
 * different system GUID, copies each non-null client into a PPMIClientInfo, and writes the whole
 * list as one Java-serialized object in the response body. In every other case it sets status 404
 * and writes nothing. All four parser callbacks do nothing, and every path that does not throw
 * returns true.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.common.PPMIClientInfo;
import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClient;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class requestCollatorSet extends PPMIClientHandler {
    public void setVersion(String version) { }
    public void startElement(String name, Attributes attrs) { }
    public void endElement(String name) { }
    public void characters(String text) {}

   public boolean execute(HttpServletRequest req, HttpServletResponse resp) throws IOException,MonitorException{
     PPMIClientManager cm = PPMIClientManager.get(req,false);
     if (cm.isTracing()) {
      MonitorContext.get().trace("requestCollatorSet from "+req.getRemoteAddr());
     }

     // A request with no peer id compares against null, which is never equal, so it counts as not
     // coming from this monitor.
     if (cm.isInitialized() &&
         !(""+cm.getId()).equals(getPeer(req))) {
           //check system id to ensure monitor belongs to the same system
           if (!cm.getSystemGUID().equals(getPeerSystem(req))){
           	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);	
           	throw new MonitorException("Received message from a MonitorServer of a different System (" + getPeerSystem(req) 
           	+ "). Please make sure that all Monitors configured in a Cluster are connected to the same System ("+cm.getSystemGUID() + "). Message ignored." );
           }
           Iterator i = cm.ppmiClientIterator();
           List l = new ArrayList();
           while(i.hasNext()) {
             PPMIClient c = (PPMIClient)i.next();
             if (c != null) {
               // Url, group, max batch and id are copied so that the serialized list holds
               // PPMIClientInfo values rather than PPMIClient objects.
               l.add(new PPMIClientInfo(c.getUrl(), c.getGroupName(), c.getMaxBatch(), c.getID()));
             }
           }
           if (cm.isTracing()) {
            MonitorContext.get().trace("Sending "+l.size()+" objects");
           }
           // The reader must deserialize exactly one object, a List of PPMIClientInfo, from the
           // raw body. There is no SOAP wrapping.
           ObjectOutputStream os = new ObjectOutputStream(resp.getOutputStream());
           os.writeObject(l);
           // The stream is flushed but not closed, which leaves closing the servlet output to the
           // container.
           os.flush();
     } else {
       if (cm.isTracing()) {
        MonitorContext.get().trace("Not Initialized or local request");
       }
       resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
     }
     return true;
   }
}
