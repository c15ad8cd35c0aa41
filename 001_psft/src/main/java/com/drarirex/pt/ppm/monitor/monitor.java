/*
 * Receives Java-serialized objects from performance agents over POST and answers each with a
 * serialized reply; GET serves an HTML ping page or, when enabled, the monitor console. Every
 * request first passes the web profile check, using the servlet config kept at init. POST then
 * builds profile properties, reads one object through a class filter, sets up the client manager,
 * checks readiness and activation, and dispatches on the object's type. The manager's
 * finishPerfAgent runs in a finally block once the manager has been obtained.
 */
package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.common.ConfigState;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.RegistrationResponse;
import com.drarirex.pt.ppm.common.SerialBuffer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.WebProfile;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.RPSSettings;

public class monitor extends HttpServlet
{
	/**
	 * Set once in init and read by both doPost and doGet for the profile check.
	 */
	private ServletConfig m_config=null;
	/**
	 * Profile field that must read exactly "true" for a GET with a cmd parameter to reach the
	 * console.
	 */
	private static String CONSOLE_PROP="PPMConsole";
	
	/**
	 * Shared PIA and monitor contexts are initialised here before any request; authenticator
	 * configuration runs only when a configDir init parameter is present.
	 */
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

    public void doPost(HttpServletRequest req,HttpServletResponse resp)  throws IOException
    {
        // A null result means the profile is loaded and the request goes on; a Cookie is added to
        // the response and ends the request, and anything else ends it with a 500 and a log entry.
        Object result = WebProfile.checkAndLoadProfile(m_config, req);
        if (result != null)
        {
            if (result instanceof Cookie)
            {
            	resp.addCookie((Cookie)result);
            }
            else {
            	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, result.toString());
            	MonitorContext.get().log("PerfMon Monitor: "+result.toString());
            }
            return;
        }
        // The same props instance is filled by setPSHome, used to look up RPSSettings, and later
        // passed to both setupPerfAgent and finishPerfAgent.
        Properties props=new Properties();
        PSHttpServletRequest psreq=new PSHttpServletRequest(req);
        PSAuthenticator.setPSHome(props,psreq); 
		RPSSettings settings = (RPSSettings) PSHttpUtil.get(props,"RPSSettings");
	
		psreq.init(props,settings);
    	Object temp=null;
	PPMIClientManager m=null;
    	try{
    		ObjectInputStream is=new ObjectInputStream(req.getInputStream()) {
    			// Called for every class descriptor in the stream, including field and element
    			// types, so one refused class makes readObject throw InvalidClassException, which
    			// the generic handler below turns into a 500.
    			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    				if (!isAcceptedClass(desc.getName()))
    					throw new InvalidClassException(desc.getName(), "class not accepted");
    				return super.resolveClass(desc);
    			}
    		};
    		temp=is.readObject();
    		// The constructor writes the serialization stream header to the response at once,
    		// before the ready and active checks.
    		ObjectOutputStream out=new ObjectOutputStream(resp.getOutputStream());
    		m=PPMIClientManager.get(req);
    		m.setupPerfAgent(psreq,props);
            // Readiness is checked before activation: not ready gives 500, ready but inactive
            // gives 404.
            if (!m.isReady()) {
            	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Monitor not ready.");
            	MonitorContext.get().log("PerfMon Monitor: not ready");
            	return;
            }
            if (!m.isActive()) {
            	resp.setStatus(HttpServletResponse.SC_NOT_FOUND, "Monitor not activated.");
            	MonitorContext.get().log("PerfMon Monitor: not activated");
            	return;
            }    		
    		// A SerialBuffer is a data upload answered with the ConfigState for its agent and
    		// system IDs, which carries the current filter; a RegistrationInfo is answered with a
    		// RegistrationResponse holding the assigned ID. Any other object gets no reply object.
    		if (temp instanceof SerialBuffer)
    		{
    			SerialBuffer buf=(SerialBuffer)temp;
    			ConfigState s=m.getAgentManager().getConfigState(buf.m_bufHead.m_nID,buf.m_bufHead.m_SystemID);
    			if (m.isTracing())
    				MonitorContext.get().trace("Buffer received from "+buf.m_bufHead.m_nID+" @ "+buf.m_bufHead.m_SystemID+" filter sent: "+s.m_nFilter);
    			// Null or empty data is not enqueued, but the config state is still sent back.
    			if (buf.m_data!=null&&buf.m_data.size()>0)
    				m.enqueue(buf.m_data);
    			out.writeObject(s);
    		} else if (temp instanceof RegistrationInfo)
    		{
    			RegistrationInfo info=(RegistrationInfo)temp;
    			RegistrationResponse r=m.getAgentManager().getRegistrationData(info);
    			MonitorContext.get().log("PerfMon Agent Registered "+info.m_hostport+" type:"+info.m_agentType+
    					" system:"+info.m_SystemID+" Assigned ID: "+r.m_nID+" Filter: "+r.m_config.m_nFilter);
    			out.writeObject(r);
    			
    		}
    		out.reset();

        }catch(RecoverableMonitorException rme) {
        	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, rme.getMessage());
        	if ((m!=null)&&m.isTracing())
        		MonitorContext.get().log(rme.getMessage(), rme);
        	else
        		MonitorContext.get().log(rme.getMessage());
        }
        catch(Exception x)
        {
        	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, x.getMessage());
        	MonitorContext.get().log(x.getMessage(),x);
        }
	finally{
	    // Runs on every path once m is set, including the not-ready and not-active returns.
	    if (m != null)
		m.finishPerfAgent(psreq,props);
	}
        resp.getOutputStream().flush();
    }

    protected void doGet(HttpServletRequest req,HttpServletResponse resp)   throws  IOException, ServletException
    {
        // The HTML header is written before the profile check, so the profile failure message
        // appears inside the body.
        PrintWriter out=resp.getWriter();
        out.println("<html>");
        out.println("<head><title>Ping Test for Monitor Servlet</title></head>");
        out.println("<body>");
        Object result = WebProfile.checkAndLoadProfile(m_config, req);
        if (result != null)
        {
            if (result instanceof Cookie)
            {
                resp.addCookie((Cookie)result);
            }
            else {
                resp.getWriter().println("<h2>"+result.toString()+"</h2>");
                MonitorContext.get().log(result.toString());
            }
            return;
        }	
	PPMIClientManager m = null;
    Properties props=new Properties();
    PSHttpServletRequest psreq=new PSHttpServletRequest(req);
    PSAuthenticator.setPSHome(props,psreq); 
	RPSSettings settings = (RPSSettings) PSHttpUtil.get(props,"RPSSettings");

	psreq.init(props,settings);
	try {
		m=PPMIClientManager.get(req);
	    if (!m.isReady())
    	{
    		resp.getWriter().println("<h2>Monitor not ready. Wrong site ("+m.getSite()+")?</h2>");
       		return;
    	}
        String site=PSHttpUtil.getPSHomePrefixNS(PSHttpUtil.getCurrpsHome(req.getPathInfo()));
        out.println("<h2>PeopleSoft</h2>");
    	if (req.getParameter("cmd")==null)
    	{
	        out.println("<h2>Ping Test for <i>Monitor</i> Servlet</h2>");
	        out.println("<p><p>Ping successful. Site <b>"+site+"</b> is valid.");
    	} else if ("true".equals(PSHttpUtil.getFieldValue(props,CONSOLE_PROP))){
    	    MonitorConsole c = new MonitorConsole(req,resp);
    	    c.dispatch();
    	} else {
    		out.println("<h4>The Monitor Console is disabled in this profile.</h4>");
    	}
    }
	catch(MonitorException x)
	{
		MonitorContext.get().log(x.getMessage());
		out.println("<h2>"+x.getMessage()+"</h2>");
	}

 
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
        return "Monitor Servlet";
    }   

    /**
     * Accepts classes from java.lang, java.util, java.math, and com.drarirex.pt.ppm with its
     * subpackages. A name with no dot has an empty package and is refused.
     */
    private static boolean isAcceptedClass(String name)
    {
    	// Counts leading '[' array markers; for example "[[I" gives i=2 and length 3, so the
    	// single-character element code returns true.
    	int i=0;
    	while (i<name.length() && name.charAt(i)=='[')
    		i++;
    	if (i>0) {
    		if (name.length()==i+1)
    			return true;
    		// Object arrays must look like "[Lname;"; for example "[Ljava.lang.String;" is cut to
    		// "java.lang.String" and then checked by package.
    		if (name.charAt(i)!='L' || !name.endsWith(";"))
    			return false;
    		name=name.substring(i+1,name.length()-1);
    	}
    	int dot=name.lastIndexOf('.');
    	// For "java.lang.String" the package is "java.lang" and the class is accepted; a
    	// subpackage such as "java.util.concurrent" fails the exact-match test.
    	String pkg=(dot<0)?"":name.substring(0,dot);
    	return pkg.equals("java.lang")||pkg.equals("java.util")||pkg.equals("java.math")
    		||pkg.equals("com.drarirex.pt.ppm")||pkg.startsWith("com.drarirex.pt.ppm.");
    }
}
