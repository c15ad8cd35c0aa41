/*
 * Wraps a Jolt session opened on one TuxServerDomain and keeps the timeouts, operator and client
 * names it was opened with, plus the times JoltSessionPool uses to decide reuse, purging and the
 * return to a primary domain.
 */
package psft.pt8.net;

import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;
import bea.jolt.SessionException;

import java.io.Serializable;

import psft.pt8.gen.Constants;

class JoltSessionWrapper extends JoltSession implements ND, Constants, Serializable
{
    protected int idleTimeout;
    protected int receiveTimeout;
    protected int sendTimeout;
    protected String oprId;
    protected String clientName;
    protected long expiryTime;
    /**
     * Stays 0 until JoltSessionPool stamps it, so an unstamped session counts as older than
     * REQUEST_TIMEOUT.
     */
    protected long lastRequestTime;
    protected TuxServerDomain appSvrDomain;
    static final int EXPIRY_TIMEOUT = 5 * 60 * 1000;  // 5 minutes
    
    public JoltSessionWrapper(JoltSessionAttributes jsa, TuxServerDomain appSvrDomain, String oprId, String clientName, int idleTimeout, int sendTimeout, int receiveTimeout)
    	throws SessionException
    {
		// A null or empty client name becomes "JavaClient", both in the session the superclass
		// opens and in the stored field.
		super(jsa, oprId, (clientName == null || clientName.length() == 0) ? "JavaClient" : clientName, null, "PS");
		this.oprId = oprId;
		this.clientName = (clientName == null || clientName.length() == 0) ? "JavaClient" : clientName;
		this.idleTimeout = idleTimeout;
		this.sendTimeout = sendTimeout;
		this.receiveTimeout = receiveTimeout;
		this.appSvrDomain = appSvrDomain;

		long startTime = System.currentTimeMillis();
		// We will use this to check when time expires back to the primary.
		expiryTime = startTime + EXPIRY_TIMEOUT; 	
    }
    public void finalize()
    {
    	super.finalize();
    }
    public TuxServerDomain getAppServerDomain()
    {
    	return appSvrDomain;
    }
    
    public void setAppServerDomain(TuxServerDomain td)
    {
    	appSvrDomain = td;
    }
    
    public long getExpiryTime()
    {
    	return expiryTime;
    }
    
    public void setExpiryTime(long et)
    {
    	expiryTime = et;
    }
    
    public long getLastRequestTime()
    {
    	return lastRequestTime;
    }
    
    public void setLastRequestTime(long rt)
    {
    	lastRequestTime = rt;
    }  
    
    public String getOprId()
    {
    	return oprId;
    }
    
    public String getClientName()
    {
    	return clientName;
    }        
}
