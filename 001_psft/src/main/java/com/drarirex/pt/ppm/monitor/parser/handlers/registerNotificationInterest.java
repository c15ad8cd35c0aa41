/*
 * Answers a SOAP request by writing return code 0 when the session is valid and 101 when it is
 * not, and reports a performance event only in the first case. All four parser callbacks do
 * nothing, so the request body has no effect and execute works from the servlet request alone.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class registerNotificationInterest extends PPMIClientHandler {
 public void setVersion(String version) { } 
    public void startElement(String name, Attributes attrs) { }
    public void endElement(String name) { }
    public void characters(String text) {}

   public boolean execute(HttpServletRequest req, HttpServletResponse resp) throws IOException,MonitorException{
	  int rc = 0;
      if (!isSessionValid(req)) {
        rc = 101;
      }
      // The response is written before the event is sent, so a MonitorException from reportEvent
      // reaches the caller only after the client already has its answer.
      SOAPGen.response(resp.getWriter(), rc);
      if (rc == 0) {
        reportEvent(req);
      }
      return rc == 0;
   }
  
  private void reportEvent(HttpServletRequest req) throws MonitorException{
  	PPMIClientManager manager = PPMIClientManager.get(req);
  	IPSPerf reportingAgent = manager.getReportingAgent();
   		// With no reporting agent configured, nothing is sent and the call returns quietly.
   		if (reportingAgent != null){
    			IPSPerfEvent ev = reportingAgent.newEvent(1, 701, 4);
    			ev.send(null,getEventExtraData(req));
   		}
  }
  
}
