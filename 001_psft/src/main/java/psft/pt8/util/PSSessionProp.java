package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import psft.pt8.auth.PSAuthenticator;
import psft.pt8.jb.JBEntry;

/**
 * extension to Properties. This class also implements
 * HttpSessionBindingListener, so we can keep track of the total
 * number of active sessions in the servlet container.
 */
public class PSSessionProp extends Properties implements HttpSessionBindingListener {
	final static boolean DEBUG = false;
	/**
	 * Shared by every instance in the container. It goes up on each bind and down on each unbind,
	 * so it counts the property sets currently bound to a session.
	 */
	static int activeSessions = 0;
	public static int getActiveSessions() {
	return activeSessions;
	}
	
	public void valueBound(HttpSessionBindingEvent event) {
	 	synchronized (PSSessionProp.class) {
	 		++activeSessions;
	 	}
	 	PerfDomainMonitor.sessionCreated();
	}
	
	public void valueUnbound(HttpSessionBindingEvent event) {
	 synchronized (PSSessionProp.class) {
	 	--activeSessions;
	 }
	 PerfDomainMonitor.sessionDestroyed();
	 int nIDDA = 0;
	 // A missing IDDA property leaves the level at 0, which means no trace. A value that is not
	 // numeric makes Integer.valueOf throw here.
	 if (PSHttpUtil.getFieldValue(this, "IDDA") != null) {
	 	nIDDA =
			Integer.valueOf(PSHttpUtil.getFieldValue(this, "IDDA")).intValue();		 
	}
	if (nIDDA > 1) {
		String iddamsg = "";
		StackTraceElement[] eTrace;
		//save the SessionId so we can identify the session during IDDA debugging
		HttpSession session = (HttpSession)event.getSession();
		this.put("sessionId", session.getId());
		// The Throwable is never thrown. It only captures the current call stack, so the trace
		// shows what triggered the unbind.
		Throwable x = new Throwable();
		eTrace = x.getStackTrace();
		String className;
		for (int i = 0;i < eTrace.length; ++i) {
			className = eTrace[i].getClassName();
			//if we are called by psp/psc, collect the trace for IDDA logging
			if (className.indexOf("psp") != -1 || className.indexOf("psc") != -1) {
				if (iddamsg.length() == 0) {
					iddamsg += "session invalidated by psp/psc.\r\n";
				}
				iddamsg += eTrace[i].toString() + "\r\n";
			}
		}
		// No matching frame was found, so the whole stack is logged instead.
		if (iddamsg.length() == 0) {
			iddamsg += "session invalidated by servlet engine.\r\n";
			iddamsg += PSHttpUtil.getFormattedStackTrace(new Throwable());
		}
			iddamsg += "lastAccessed=" + new Date(session.getLastAccessedTime()).toLocaleString();
			// The count already includes this unbind's decrement.
			iddamsg += "\r\nnumber of active session=" + activeSessions + "\r\n";
			PSHttpUtil.doIDDALogging("PSSessionProp.valueUnbound", iddamsg, null, null, this);
		}
	// The JBridge entry is disconnected only for expired sessions.
	if (PSHttpUtil.isExpired(this)) {
		JBEntry jb = (JBEntry)(this.get("JBridge"));
		if (jb != null) {
			jb.disconnect(true);
			jb = null;
			}
	}
	perfSessionEnd(event);
	}
	//log session end event to the performance monitor.
	private void perfSessionEnd(HttpSessionBindingEvent event)
{
		//if session end is already logged, no need to log the end event again.
	if (PSAuthenticator.getPerfSessionEnded(this))
		return;
	// The flag is set before the perf lookup, so the end is recorded at most once, even when no
	// perf object is available.
	PSAuthenticator.setPerfSessionEnded(this);
	IPSPerf perf = PIAPerfUtil.getPSPerf(null, this);
	if (perf == null)
		return;
	String operID = (String)this.get("USERID");
	String sessionID = ((HttpSession)event.getSession()).getId();
	String clientIP  = (String) this.get("CLIENTIP");
	int nReason = 2;
	PSAuthenticator.perfSessionEnd(perf, operID, sessionID, clientIP, nReason);
}
}
