/*
 * Accepts XML requests over POST, parses them with a SAX handler into a PPMIRequestHandler, and
 * lets that handler write the response; GET serves an HTML ping page. Each POST passes the web
 * profile check, builds profile properties, sets up the client manager, and parses the body only
 * if the manager is ready. Failures during setup or parsing become a 500 with a log entry, and
 * finishPerfAgent runs in a finally block once the manager exists.
 */
package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.monitor.parser.PPMIHandler;
import com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.WebProfile;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.RPSSettings;

public class ppmi extends HttpServlet 
{
	/**
	 * Set once in init and used by both doPost and doGet for the profile check.
	 */
	private ServletConfig m_config=null;

    public ppmi() { }

    public void init(ServletConfig config) throws ServletException 
    {
        super.init(config);
        
        PIAContext piaContext=PIAContext.getPIAContext();
        piaContext.init1(config);
        MonitorContext monitorContext=MonitorContext.get();
        monitorContext.init(config);
        
        String configDir = config.getInitParameter ("configDir");        
	 
	    if (configDir != null) {
		PSAuthenticator.initConfiguration (config);
	    }
        m_config=config;
    }

    public void destroy()   {   }

    protected void doPost(HttpServletRequest req,HttpServletResponse resp)   throws  ServletException, IOException
    {
        // A null result means the profile is loaded; a Cookie is added and ends the request, and
        // any other value ends it with a 500 and a log entry.
        Object result = WebProfile.checkAndLoadProfile(m_config, req);
        if (result != null)
        {
        	if (result instanceof Cookie)
            	resp.addCookie((Cookie)result);
        	else {
            	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, result.toString());
            	MonitorContext.get().log("PPMI: "+result.toString());
        	}
        	return;
        }  
        Properties props=new Properties();
        PSHttpServletRequest psreq=new PSHttpServletRequest(req);
        PSAuthenticator.setPSHome(props,psreq); 
		RPSSettings settings = (RPSSettings) PSHttpUtil.get(props,"RPSSettings");
		psreq.init(props,settings);
		PPMIClientManager m=null;
    	try{
           	// Unlike the GET path, doPost's manager lookup passes false as a second argument.
           	m=PPMIClientManager.get(req,false);
           	m.setupPerfAgent(psreq,props);
           	// The body is read and parsed only when the manager is ready; otherwise it is left
           	// unread and the request is answered with a 500.
           	if (m.isReady())
           	{
	        	PPMIRequestHandler handler=getRequestHandler (req.getReader());
	        	// A null handler means the parsed XML produced no request handler.
	        	if (handler!=null)
    	    		handler.execute(req,resp);
	        	else {
	        		String msg="Request ignored: no handler for request.";
	        		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
	        		MonitorContext.get().log("PPMI: "+msg);
	        	}
           	} else {
               	String msg="Request ignored due to earlier (config) error.";
            	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
            	MonitorContext.get().log("PPMI: "+msg);           		
           	}
	    }catch(RecoverableMonitorException rme) {
        	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, rme.getMessage());
        	if ((m!=null)&&m.isTracing())
        		MonitorContext.get().log(rme.getMessage(), rme);
        	else
        		MonitorContext.get().log(rme.getMessage());    	    	
        }catch(MonitorException x) {
    		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, x.getMessage());
    		MonitorContext.get().log(x.getMessage(),x);
    	}catch(IOException iox) {
    		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, iox.getMessage());
    		MonitorContext.get().log(iox.getMessage(),iox);
    	}
	finally{
	    if (m != null)
		m.finishPerfAgent(psreq,props);
	}
    	// getWriter throws IllegalStateException when the handler has already used
    	// getOutputStream, so the flush is skipped in that case.
    	try{
    		resp.getWriter().flush();
    	}catch(IllegalStateException ise) {}// output stream already in use
    }

    /**
     * Unlike monitor's GET, no client manager is consulted; only the profile check and site prefix
     * are needed for the ping.
     */
    protected void doGet(HttpServletRequest req,HttpServletResponse resp)   throws  ServletException, IOException
    {
        PrintWriter out=resp.getWriter();
        out.println("<html>");
        out.println("<head><title>Ping Test for PPMI Servlet</title></head>");
        out.println("<body>");
        Object result = WebProfile.checkAndLoadProfile(m_config, req);
        if (result != null)
        {
        	if (result instanceof Cookie)
        	{
            	resp.addCookie((Cookie)result);
            }
        	else {
                out.println("<h2>"+result.toString()+"</h2>");
                MonitorContext.get().log(result.toString());
        	}
            return;
        }
        // The site name is the prefix of the current PS home taken from the request path info.
        String site=PSHttpUtil.getPSHomePrefixNS(PSHttpUtil.getCurrpsHome(req.getPathInfo()));
        out.println("<h2>PeopleSoft</h2>");
        out.println("<h2>Ping Test for <i>PPMI</i> Servlet</h2>");
        out.println("<p><p>Ping successful. Site <b>"+site+"</b> is valid.");
        out.println("</body>");
        out.println("</html>");
        out.flush();
    }
    
    /**
     * Get servlet information
     * @return java.lang.String
     */
    public String getServletInfo() 
    {
        return "PPMI Servlet";
    }
    
    /**
     * The whole body is copied into a string first, so the same text can be parsed and also stored
     * on the resulting handler with setSourceXML. IOExceptions pass through unchanged; any other
     * failure, such as a SAX parse error or an unsupported parser feature, is wrapped in a
     * MonitorException.
     */
    public PPMIRequestHandler getRequestHandler(Reader r) throws MonitorException,IOException
    {
    	try{
    		SAXParserFactory spf=SAXParserFactory.newInstance();
    		SAXParser parser;
    		// Non-validating and namespace-aware; validation stays off because DTD loading is also
    		// disabled below.
    		spf.setValidating(false);
    		spf.setNamespaceAware(true);
    		// request body is untrusted: do not resolve external entities or DTDs
    		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		parser=spf.newSAXParser();
    		PPMIHandler handler=new PPMIHandler();
			char[] buf=new char[1024];
			int read;
			StringBuffer req=new StringBuffer();
			// Reads in 1024-character chunks until end of stream; a 2500-character body arrives as
			// 1024, 1024 and 452 characters.
			while((read=r.read(buf))!=-1)
				req.append(buf,0,read);
			String sReq=req.toString();
			// The reader has been consumed, so the parser gets a new StringReader over the
			// buffered text.
			r=new StringReader(sReq);
    		parser.parse(new InputSource(r), handler);
    		// Null when the XML mapped to no request handler, in which case no source XML is
    		// attached.
    		PPMIRequestHandler result=handler.getRequestHandler();
    		if (result!=null)
    			result.setSourceXML(sReq);
    		return result; 
    	}catch(IOException iox) {     		
    		throw iox;    		
    	}catch(Exception e){
    		throw new MonitorException(e.getMessage(),e);    		
    	}
    }
}
