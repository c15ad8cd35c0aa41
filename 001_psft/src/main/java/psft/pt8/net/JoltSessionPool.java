/*
 * Hands out Jolt sessions, either by opening a fresh one per call or, with dynamic pooling, by
 * reusing idle sessions kept in an available list and tracking handed-out ones in a used map.
 * Callers pass a failover string that divideFailoverString turns into a weighted round-robin list
 * of server domains, each with optional backup domains. createConnection walks that list from a
 * shared index, falls back to backups, and marks a session's domain as a backup of the server that
 * failed. getJoltSession, finishedJoltSession and removeJoltSession move sessions between the two
 * collections, and cleanPool drops stale entries after more than PURGE_REQUEST_COUNT requests.
 */
package psft.pt8.net;

import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;
import bea.jolt.SessionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JoltSessionPool
{
	/**
	 * Matches a list of primary entries separated by optional commas, each an optional "//",
	 * host:port, an optional "#weight" and an optional bracketed failover list; group 2 is the
	 * address, group 5 the weight digits and group 6 the bracketed list, as read by
	 * divideFailoverString.
	 */
	static final String PRIMARY_REG_EX = "(((//)?[\\w\\.\\-]+:[0-9]+)(#([0-9]+))?((\\[)(((//)?([\\w\\.\\-]+:[0-9]+)(#([0-9]+))?)[,;]?)+(\\]))?,??)+";
	/**
	 * Matches the bracketed failover list, whose entries are separated by ',' or ';'; group 3 is
	 * the address and group 6 the weight digits.
	 */
	static final String FAILOVER_REG_EX = "((\\[)?((//)?[\\w\\.\\-]+:[0-9]+)(#([0-9]+))?[,;]??(\\])?)+";
	
    /**
     * Added to a backup session's expiry time when reconnecting to its primary fails, so the next
     * attempt waits this much longer.
     */
    static final int BACKUP_TIMEOUT = 5 * 60 * 1000;	//5 minutes
    /**
     * A session whose last request is older than this is dropped by cleanPool, and is not replaced
     * when getJoltSession finds it dead.
     */
    static final int REQUEST_TIMEOUT = 10 * 60 * 1000;	//10 minutes
    static final boolean DEBUG = false;
    static final boolean DEBUG_ERROR = true;
    static final String JPOOL = "JPOOL";
    /**
     * Static, so it is shared by every pool; it is bumped once per constructed pool and once per
     * generated JPOOL_n session name.
     */
    static int poolId = 0;

    protected boolean dynamicPooling;
	/**
	 * Sessions currently handed out, keyed by the wrapper's toString(); iteration over it still
	 * locks the map explicitly.
	 */
	protected Map usedPoolMap;
	/**
	 * Idle sessions in the order they were returned, with the oldest at index 0.
	 */
	protected List availablePoolList;
	protected int maxPoolSize;
	protected int requestCount;  //number of requests since the last pool clean-up
	
	static final int AVAILABLE_THRESHOLD = 25;    //25 connections in the available pool
	static final int PURGE_REQUEST_COUNT = 1000;
	private static final int POOL_SLEEP_CYCLES = 1000;
	private Random random;
	/**
	 * failoverString and serverList cache the first failover string seen and its parsed list;
	 * later calls with the same string share them and nextIndex, the round-robin position in
	 * serverList.
	 */
	private String failoverString = null;
	private List serverList = null;
	private int nextIndex = 0;

	// Creates a pool of the given size that does not use dynamic pooling
    public JoltSessionPool(int poolSize)
    {
        this(poolSize, false);
    }
	
    public JoltSessionPool(int poolSize, boolean dynamicPooling)
    {
        this.dynamicPooling = dynamicPooling;
	    usedPoolMap = Collections.synchronizedMap(new HashMap());
	    availablePoolList = Collections.synchronizedList(new LinkedList());
	    maxPoolSize = poolSize;
	    requestCount = 0;
        random = new Random(System.currentTimeMillis());
        poolId++;
    }
    
	/**
	 * With dynamic pooling, loops until it has a usable session: it reuses a matching idle one,
	 * refreshing it from its primary or replacing it through failover when needed, or else creates
	 * a new one. The result is recorded in usedPoolMap with the current time as its last request
	 * time. Without pooling it opens a new session with the caller's oprId on every call. Returns
	 * null when createConnection yields null.
	 */
	public JoltSessionWrapper getJoltSession(String oprId, String clientName, String failoverString, int idleTimeout, int sendTimeout, int receiveTimeout)
		throws SessionException
	{
		JoltSessionWrapper jsw = null;
		if( dynamicPooling )
		{
	        // The first call after requestCount passes 1000 resets the counter and purges stale
	        // entries before searching.
	        if( requestCount > PURGE_REQUEST_COUNT )
	        {
	        	requestCount = 0;
		        cleanPool();
			}

		    boolean connectionSucceeded = false;
		    // A pass that ends without a usable session loops again; the session it examined was
		    // already removed from the available list, so the next pass looks at the remaining
		    // ones or opens a new connection.
		    while( connectionSucceeded == false )
		    {
	            //Check if there is an available connection in the free pool
	            jsw = null;
	            int index = 0;
				synchronized( availablePoolList )
	            {
				    for( Iterator iter = availablePoolList.iterator(); iter.hasNext();)
		            {
						jsw = (JoltSessionWrapper)iter.next();
						TuxServerDomain appSvrDomain = jsw.getAppServerDomain();
						String appSvrDomainName = appSvrDomain.getServer();
						// Reuse requires the session's server, minus the "//" that
						// divideFailoverString adds, to occur in the caller's failover string,
						// e.g. "//app1:9000" matches "app1:9000#2,app2:9000"; all three timeouts
						// must also match.
						if( failoverString.indexOf(appSvrDomainName.substring(2) /* ignore // */) >= 0 )
						{
						    //The one we are looking for is available
						    if( idleTimeout == jsw.idleTimeout && sendTimeout == jsw.sendTimeout && receiveTimeout == jsw.receiveTimeout )
						    {
			        	        //Found jsw so remove from available list
			        	        iter.remove();
							    break;
							}
						    else
						    {
                                jsw = null;				
						    }
						}
						else
						{
			                // Clearing jsw on every miss means jsw is non-null after the loop only
			                // if the break was taken.
			                jsw = null;				
			            }
						index++;
		            } //end of for loop
	            } //end of synchronized block
		        
	            if( jsw == null )
	            {
	            	//Does not exist in free pool, create one
	            	try
	            	{
	            		// The pooled session's oprId is a generated JPOOL_n name; this branch
	            		// never uses the caller's oprId.
	            		String poolIdString = new StringBuffer().append(JPOOL + "_").append(poolId++).toString();
	            		jsw = createConnection(poolIdString, clientName, failoverString, idleTimeout, sendTimeout, receiveTimeout);
	            		if( jsw != null )
	            		{
	            			connectionSucceeded = true;
	            		}
	            		else
	            		{
	            			// No server accepted a session, so null is returned without recording
	            			// anything in usedPoolMap.
	            			return jsw;
	            		}
	            	}
	            	catch( SessionException ssnex )
	            	{
	            		throw ssnex;
	            	}
	            }
	            else
	            {
	            	//If this session is on a backup server domain and its expiry time has passed,
	            	//try to reconnect to the primary server
	            	TuxServerDomain appSvrDomain = jsw.getAppServerDomain();
	            	appSvrDomain.getServer();
	            	jsw.getOprId();

	            	//check if jsw is alive before adding to usedpool
	            	if( jsw.isAlive() == true )
	            	{
	            		if( appSvrDomain.isBackupAppServerDomain() == true )
	            		{
	            			long sessExpiryTime = jsw.getExpiryTime();
	            			long curTime = System.currentTimeMillis();
	            			if( curTime > sessExpiryTime )
	            			{
	            				//Try to reconnect to primary
	            				TuxServerDomain primaryDomain = appSvrDomain.getPrimaryAppServerDomain();
	            				String currentServerEntry = primaryDomain.getServer();
	            				JoltSessionAttributes jsa = new JoltSessionAttributes();
	            				jsa.setString("APPADDRESS", currentServerEntry);
	            				jsa.setInt("IDLETIMEOUT", idleTimeout);
	            				jsa.setInt("SENDTIMEOUT", sendTimeout);
	            				jsa.setInt("RECVTIMEOUT", receiveTimeout);
	            				JoltSessionWrapper jSessionWrap = null;
	            				try
	            				{
	            					String poolIdString = new StringBuffer().append(JPOOL + "_").append(poolId++).toString();
	            					// The primary session is opened first, so the backup session
	            					// is ended only after a replacement exists; a failure leaves
	            					// jsw unchanged.
	            					jSessionWrap = new JoltSessionWrapper(jsa,primaryDomain,poolIdString,
	            					                           clientName,idleTimeout,sendTimeout,receiveTimeout);
	            					//If successful then just end the previously existing session
	            					try
	            					{
	            						jsw.endSession();
	            					}
	            					catch( SessionException se ){}
	            					jsw = jSessionWrap;
	            				}
	            				catch( SessionException ssex )
	            				{
	            					System.out.println(ssex.toString());
	            					//Connection continues on backup
	            					sessExpiryTime += BACKUP_TIMEOUT;
	            					jsw.setExpiryTime(sessExpiryTime);
	            				}
	            			}
	            		}
	            		//Current jsw object can be used
	            		connectionSucceeded = true;
	            	}
	            	else
	            	{
	            		//Session is not alive, check whether to get a new session
	            		long curTime = System.currentTimeMillis();
	            		// lastRequestTime is the time this session was last handed out, set at the
	            		// end of every pooled request.
	            		long requestTime = jsw.getLastRequestTime();
	            		long timeDiff = curTime - requestTime;
	            		// A dead session is replaced only if it was handed out within the last
	            		// REQUEST_TIMEOUT; otherwise it is discarded. A domain with failover
	            		// entries asks them for a session, and if that returns null the loop goes
	            		// on.
	            		if( appSvrDomain.hasFailoverDomains())
	            		{
	            			if( timeDiff < REQUEST_TIMEOUT )
	            			{
	            				String poolIdString = new StringBuffer().append(JPOOL + "_").append(poolId++).toString();
	            				JoltSessionWrapper jSessionWrap = appSvrDomain.getFailoverJoltSession(poolIdString, clientName, idleTimeout, sendTimeout, receiveTimeout);
	            				if( jSessionWrap != null )
	            				{
	            					jSessionWrap.getAppServerDomain().getServer();
	            					//replace jsw with failover connection
	            					jsw = jSessionWrap;
	            					connectionSucceeded = true;
	            				}
	            			}
	            		}
	            		else
	            		{
	            			//Closed session: only reconnect if its last request was within REQUEST_TIMEOUT,
	            			//otherwise it is dropped and the search goes on
	            			if( timeDiff < REQUEST_TIMEOUT )
	            			{
	            				// A dead backup session tries its primary directly; a failure
	            				// leaves connectionSucceeded false, so the loop continues.
	            				if( appSvrDomain.isBackupAppServerDomain() == true )
	            				{
	            					//Try to reconnect to primary
	            					TuxServerDomain primaryDomain = appSvrDomain.getPrimaryAppServerDomain();
	            					String currentServerEntry = primaryDomain.getServer();
	            					JoltSessionAttributes jsa = new JoltSessionAttributes();
	            					jsa.setString("APPADDRESS", currentServerEntry);
	            					jsa.setInt("IDLETIMEOUT", idleTimeout);
	            					jsa.setInt("SENDTIMEOUT", sendTimeout);
	            					jsa.setInt("RECVTIMEOUT", receiveTimeout);

	            					JoltSessionWrapper jSessionWrap = null;
	            					try
	            					{
	            						String poolIdString = new StringBuffer().append(JPOOL + "_").append(poolId++).toString();
	            						jSessionWrap = new JoltSessionWrapper(jsa,primaryDomain,poolIdString,
	            						                           	clientName,idleTimeout,sendTimeout,receiveTimeout);
	            						//Successfully switched back to primary
	            						jsw = jSessionWrap;
	            						connectionSucceeded = true;
	            					} //end of try block
	            					catch( SessionException ssex )
	            					{
	            					}
	            				}
	            				else  //not a backup domain
	            				{
	            					//Create a new connection from the failover string
	            					try
	            					{
	            						String poolIdString = new StringBuffer().append(JPOOL + "_").append(poolId++).toString();
	            						// For a dead primary session, a fresh connection from the
	            						// failover list is wrapped in a copy of its domain marked
	            						// as a backup of the dead session's domain, so a later
	            						// request tries to move it back once it expires.
	            						JoltSessionWrapper jSessionWrap = createConnection(poolIdString, clientName, failoverString, idleTimeout, sendTimeout, receiveTimeout);
	            						if( jSessionWrap != null )
	            						{
	            							TuxServerDomain oldSvrDomain = jSessionWrap.getAppServerDomain();
	            							String jswName = oldSvrDomain.getServer();
	            							TuxServerDomain newSvrDomain = new TuxServerDomain(jswName, oldSvrDomain.getWeight());
	            							newSvrDomain.setBackupAppServerDomain(true);
	            							newSvrDomain.setPrimaryAppServerDomain(appSvrDomain);
	            							jSessionWrap.setAppServerDomain(newSvrDomain);
	            							jsw = jSessionWrap;
	            							connectionSucceeded = true;
	            						} //end of if block
	            					} //end of try block
	            					catch( SessionException ssnex )
	            					{
	            					}
	            				}
	            			} //end of timeDiff
	            		}
	            	}
	            }
            } // end of loop to see if we are free to move on

		    // Reached only with a non-null jsw. The session is recorded as in use and stamped with
		    // the request time that cleanPool and the dead-session check compare against
		    // REQUEST_TIMEOUT.
		    requestCount++;
		    usedPoolMap.put(jsw.toString(), jsw);
		    long curTime = System.currentTimeMillis();
		    jsw.setLastRequestTime(curTime);
		    jsw.getAppServerDomain().getServer();
         } //end of if dynamicPooling is on	
		else
		{
			// Without pooling each call opens a new session; finishedJoltSession and
			// removeJoltSession do nothing in this mode.
			jsw = createConnection(oprId, clientName, failoverString, idleTimeout, sendTimeout, receiveTimeout);
		}

		return jsw;
	}
    
	/**
	 * Moves a returned session from usedPoolMap to the end of the available list. When the list
	 * already held AVAILABLE_THRESHOLD sessions, the oldest at index 0 is removed, e.g. 25 before
	 * the add, 26 after, 25 after the removal. The removed session is ended outside the lock, and
	 * end failures are ignored. Null sessions, sessions that are not JoltSessionWrapper instances
	 * and non-pooling mode are ignored.
	 */
	public void finishedJoltSession(JoltSession sess)
	{
		if( dynamicPooling == true )
		{
		    if( sess != null )
		    {
				//Return the session to the available pool; once the pool holds AVAILABLE_THRESHOLD
		        //sessions the oldest one is ended
		        JoltSessionWrapper jsw = null;
		        	        
		        if( sess instanceof JoltSessionWrapper )
		        {
            		jsw = (JoltSessionWrapper) sess;
            		JoltSessionWrapper endJsw = null;
            		usedPoolMap.remove(jsw.toString());
            		synchronized( availablePoolList )
            		{
            			int size = availablePoolList.size();
            			availablePoolList.add(jsw);
            			if( size == AVAILABLE_THRESHOLD )
            			{
            				endJsw = (JoltSessionWrapper) availablePoolList.remove(0);
            			}
            		}

            		if( endJsw != null )
            		{
            			try
            			{
            				endJsw.endSession();
            			}
            			catch( SessionException se )
            			{
            			}
            		}
       	        }
       	    }
		}
	}
    
	/**
	 * Forgets a handed-out session without returning it to the available list and without ending
	 * it.
	 */
	public void removeJoltSession(JoltSession sess)
	{
		if( dynamicPooling == true )
		{
		    if( sess != null )
		    {
		        JoltSessionWrapper jsw = null;
		                
		        if( sess instanceof JoltSessionWrapper )
		        {
            		jsw = (JoltSessionWrapper) sess;
                	usedPoolMap.remove(jsw.toString());
    	        }
        	}
    	}
	}
	
	/**
	 * With pooling on, finalizes every alive session in both collections while holding each
	 * collection's lock.
	 */
	public void finalize()
	throws Throwable
	{
		if( dynamicPooling == true )
		{
   		    // Iterate over and terminate all of the other JoltSessions.
    		synchronized( usedPoolMap )
    		{
		        for( Iterator jswIter = (usedPoolMap.values()).iterator(); jswIter.hasNext(); )
        		{
			       	JoltSessionWrapper jsw = (JoltSessionWrapper) jswIter.next();
			       	if( jsw.isAlive() == true )
	    		       {
	    		            jsw.finalize();	
	    		       }
	        	}
    		} // end of synchronized block
    	
    		synchronized( availablePoolList )
    		{
     		    // Iterate over and terminate all of the other JoltSessions.
		        for( Iterator jswIter = availablePoolList.iterator(); jswIter.hasNext(); )
        		{
           			JoltSessionWrapper jsw = (JoltSessionWrapper) jswIter.next();
		           	if( jsw.isAlive() == true )
	        		{
	   	        	      jsw.finalize();	
				}
			}
		} //end of synchronized block
		}
	}
	
	/**
	 * Walks the parsed server list for a server that accepts a new session, trying up to one
	 * position per entry. The first failover string seen is parsed once and shared, with the start
	 * position taken round-robin from nextIndex; a different string is parsed on each call and
	 * tried from index 0. A failing server is retried once for error number 100 and then its
	 * failover domains are asked; if the last allowed attempt fails, its SessionException is
	 * thrown.
	 */
	protected JoltSessionWrapper createConnection(String oprId, String clientName, String failoverString, int idleTimeout, int sendTimeout, int receiveTimeout)
		throws SessionException
	{
		JoltSessionWrapper jSessionWrap = null;
		List appServerList = null;
		boolean cachedList = true;
        
        int nextServerIndex;
        int lastFailedIndex;
        // The cache check and the index advance happen under the pool lock, so concurrent callers
        // each take a different starting position in the shared list.
        synchronized( this )
        {
        // Only the first failover string is cached; nothing here replaces it afterwards.
        if( this.failoverString == null )
        {
        	this.failoverString = failoverString;
        	serverList = divideFailoverString(failoverString);		
        	nextIndex = 0;
        }
			
        if( this.failoverString.equals(failoverString) )
        {
        	appServerList = serverList;
        	nextServerIndex = getNextServerIndex();
        	// lastFailedIndex remembers the starting entry; if the session ends up elsewhere, that
        	// entry is treated as the failed primary after the loop.
        	lastFailedIndex = nextServerIndex;
        }
        else
        {
        	appServerList = divideFailoverString(failoverString);
        	nextServerIndex = 0;
        	lastFailedIndex = 0;
        	cachedList = false;
        }
        }
        
        int count = 1;
        int totalSize = appServerList.size();
        // The weighted list repeats domains, so unavailableServerList records addresses that
        // already failed and searchedIndexList their positions, letting later repeats be skipped.
        Set unavailableServerList = new HashSet();
        Set searchedIndexList = new HashSet();
        boolean connectionSucceeded = false;
		while( count <= totalSize && connectionSucceeded != true )
		{
			//Iterate over the app servers searching for one to connect to.
			TuxServerDomain nextDomain = (TuxServerDomain)appServerList.get(nextServerIndex);
			String currentServerEntry = nextDomain.getServer();
        	        	
        	// An entry whose server already failed is skipped by moving to the next position,
        	// stepping one further if that position was already searched; count advances only when
        	// a new position is reached.
        	if( unavailableServerList.contains(currentServerEntry) == true )
        	{
     			if( cachedList )
     			{
         			nextServerIndex = getNextServerIndex();
         		}		
       			else
       			{
           			nextServerIndex = (nextServerIndex + 1) % appServerList.size();
           		}
           		
           		if( searchedIndexList.contains(new Integer(nextServerIndex)) )
           		{
    					nextServerIndex++;
    					nextServerIndex = Math.abs(nextServerIndex % appServerList.size());
           		}	
           		else
           		{
    					count++;
           		}
           		
           		nextDomain = (TuxServerDomain)appServerList.get(nextServerIndex);
				currentServerEntry = nextDomain.getServer();
        	}
        	
			JoltSessionAttributes jsa = new JoltSessionAttributes();
			jsa.setString("APPADDRESS", currentServerEntry);
			jsa.setInt("IDLETIMEOUT", idleTimeout);
			jsa.setInt("SENDTIMEOUT", sendTimeout);
			jsa.setInt("RECVTIMEOUT", receiveTimeout);
			         
			try
			{
				jSessionWrap = new JoltSessionWrapper(jsa, nextDomain, oprId, clientName, idleTimeout, sendTimeout, receiveTimeout);
				connectionSucceeded = true;
			}
			catch( SessionException ssex )
			{
				// Error number 100 gets one immediate retry with the same attributes; a second
				// failure replaces ssex, so the later message and throw use it.
				if( ssex.getErrno() == 100 )
				{
					try
		            		{
		                		jSessionWrap = new JoltSessionWrapper(jsa, nextDomain, oprId, clientName, idleTimeout, sendTimeout, receiveTimeout);
		                		connectionSucceeded = true;
					}
		            		catch( SessionException ssex2 )
	    		            	{
		                		ssex = ssex2;
		            	}
            			}
				
            			if( connectionSucceeded == false )
				{
        				if( DEBUG_ERROR == true )
		      		{
	       				System.out.println("JoltSessionPool: " + ssex.toString());
     			}

	        		//Try other failover domains
	        		jSessionWrap = nextDomain.getFailoverJoltSession(oprId, clientName, idleTimeout, sendTimeout, receiveTimeout);
       	        	if( jSessionWrap != null )
      				{
       					connectionSucceeded = true;
      				}
				else
				{
        		// On the last allowed attempt with no failover session, the latest
        		// SessionException is thrown instead of returning null.
        		if( count == totalSize )
        		{
        			throw ssex;
        		}	
				unavailableServerList.add(currentServerEntry);
				searchedIndexList.add(new Integer(nextServerIndex));
				// Cached lists advance the shared round-robin index so that concurrent callers
				// keep spreading across servers; uncached lists step by one.
				if( cachedList )
     			{
         			nextServerIndex = getNextServerIndex();
         		}		
       			else
       			{
           			nextServerIndex++;
           		}       			
    					count++;			
            		}
			}
		}
		}
		
		if( connectionSucceeded == true )
		{
			// A session on a different entry than the starting one means that entry failed. The
			// session's domain is replaced by a copy marked as a backup of it, so getJoltSession
			// later tries to reconnect after expiry, and the shared index moves just past it, e.g.
			// start 2 in a 3-entry list gives 0.
			if( lastFailedIndex != nextServerIndex )
			{
				TuxServerDomain failedDomain = (TuxServerDomain)appServerList.get(lastFailedIndex);
				failedDomain.getServer();
				
				//Mark the session's domain as a backup of the failed domain
	            TuxServerDomain oldSvrDomain = jSessionWrap.getAppServerDomain();
	            String jswName = oldSvrDomain.getServer();
	            TuxServerDomain newSvrDomain = new TuxServerDomain(jswName, oldSvrDomain.getWeight());
	            newSvrDomain.setBackupAppServerDomain(true);
	            newSvrDomain.setPrimaryAppServerDomain(failedDomain);
	            jSessionWrap.setAppServerDomain(newSvrDomain);
           		
           		//Advance the next server index to one after the failure server.
           		lastFailedIndex++;
           		lastFailedIndex = Math.abs(lastFailedIndex % serverList.size());
           		setNextServerIndex(lastFailedIndex);
			}
		}
		
		return jSessionWrap;
	}    
	
	/**
	 * Parses a failover string into a weighted round-robin list of TuxServerDomain objects. Each
	 * primary takes its "#n" weight capped at 10 (default 1), and each bracketed failover domain
	 * is added to it once per unit of its own weight. For "a:1#2,b:1" the result has three
	 * entries, //a:1 twice and //b:1 once. A string that does not match throws RuntimeException.
	 */
	private List divideFailoverString(String failover)
	{
		List domainList = new ArrayList();
		Pattern primaryPattern = Pattern.compile(PRIMARY_REG_EX);

		Matcher primaryMatcher = primaryPattern.matcher(failover);
		int totalPrimaryDomainWt = 0;
		// matches() checks the whole string, then reset() lets find() walk each primary entry in
		// turn.
		if (primaryMatcher.matches())
		{
			primaryMatcher.reset();
			while( primaryMatcher.find() )
			{
				String primaryDomain = primaryMatcher.group(2);
				// Addresses are given a leading "//", which getJoltSession strips when matching
				// pooled sessions.
				if( !primaryDomain.startsWith("//") )
				{
					primaryDomain = new StringBuffer().append("//").append(primaryDomain).toString();
				}
				
				int primaryDomainWt = 1;
				String primaryDomainWtStr = primaryMatcher.group(5);
				if( primaryDomainWtStr != null )
				{
					primaryDomainWt = Integer.parseInt(primaryDomainWtStr);
					if( primaryDomainWt > 10 )
					{
						primaryDomainWt = 10;
					}
				}
				totalPrimaryDomainWt += primaryDomainWt;
				
				boolean randomizeFailoverDomains = true;
				int totalFailoverDomainWeights = 0;
	        	TuxServerDomain appDomain = new TuxServerDomain(primaryDomain, primaryDomainWt);
	        	String failoverList = primaryMatcher.group(6);
	        	if( failoverList != null )
	        	{
	    			Pattern failoverPattern = Pattern.compile(FAILOVER_REG_EX);
	    			Matcher failoverMatcher = failoverPattern.matcher(failoverList);
	    			if( failoverMatcher.matches() )
	    			{
	    				// Failover order is randomized unless ';' appears before any ',';
	    				// colonIndex holds the position of the first ','. E.g. "[x:1;y:1]" turns
	    				// randomizing off, while "[x:1,y:1;z:1]" keeps it on.
	    				int colonIndex = failoverList.indexOf(',');
	    				int semicolonIndex = failoverList.indexOf(';');
	    				if( colonIndex == -1 || semicolonIndex == -1 )
	    				{
	    					if( colonIndex == -1 && semicolonIndex != -1 )
	    					{
	    						randomizeFailoverDomains = false;
	    					}
	    				}
	    				else if( colonIndex > semicolonIndex )
	    				{
	    					randomizeFailoverDomains = false;
	    				}
	    				
	    				failoverMatcher.reset();
	    				while( failoverMatcher.find() )
	    				{
	    					String failoverDomainStr = failoverMatcher.group(3);
							if( !failoverDomainStr.startsWith("//") )
							{
								failoverDomainStr = new StringBuffer().append("//").append(failoverDomainStr).toString();
							}
							
	    					int failoverDomainWt = 1;
							String failoverDomainWtStr = failoverMatcher.group(6);
							if( failoverDomainWtStr != null )
							{
								failoverDomainWt = Integer.parseInt(failoverDomainWtStr);
								if( failoverDomainWt > 10 )
								{
									failoverDomainWt = 10;
								}
							}							
	    					totalFailoverDomainWeights += failoverDomainWt;
	    					TuxServerDomain failoverDomain = new TuxServerDomain(failoverDomainStr, failoverDomainWt);
	    					failoverDomain.setBackupAppServerDomain(true);
	    					failoverDomain.setPrimaryAppServerDomain(appDomain);
	        				// A failover domain of weight 3 appears three times in the primary's
	        				// failover list.
	        				for( int i = 0; i < failoverDomainWt; i++ )
	        				{
	 	    					appDomain.addFailoverDomain(failoverDomain);
	        				}
	    				}
	    			}
	        	}
	        	appDomain.setRandomizeFailoverDomains(randomizeFailoverDomains);
	        	appDomain.setTotalFailoverDomainWeights(totalFailoverDomainWeights);
	        	domainList.add(appDomain);
			}
			
			// Sorting then reversing puts the domains in descending order of TuxServerDomain's
			// comparison before they are interleaved.
			Collections.sort(domainList);
			Collections.reverse(domainList);
			
			List sequenceList = new ArrayList(totalPrimaryDomainWt);
			// Each round appends every domain still in domainList and lowers its weight, dropping
			// it once added at weight 1, so each domain appears exactly its weight times and the
			// list ends with totalPrimaryDomainWt entries; the domains' weights are left at 1.
			for( int i = 0; i < totalPrimaryDomainWt; i++ )
			{
				for( Iterator listIter = domainList.iterator(); listIter.hasNext(); )
				{
					TuxServerDomain appDomain = (TuxServerDomain)listIter.next();
					sequenceList.add(appDomain);
					int weight = appDomain.getWeight();
					if( weight == 1 )
					{
						listIter.remove();
					}
					else
					{
						weight--;
						appDomain.setWeight(weight);
					}
				}
			}		
			
			return sequenceList;
		}

		throw new RuntimeException("Failover string " + failover + " has invalid format.");
	}
	
	/**
	 * Used entries idle longer than REQUEST_TIMEOUT are only forgotten, not ended, while expired
	 * available sessions are removed under the list lock and ended after it is released, with end
	 * failures ignored.
	 */
	private void cleanPool()
	{		
	  	// Drops used and available pool entries whose last request is older than REQUEST_TIMEOUT.
	      			boolean sessionRemoved = false;
      	    synchronized( usedPoolMap )
       	    {
		         for( Iterator jswIter = (usedPoolMap.values()).iterator(); jswIter.hasNext(); )
        		 {
        		 	JoltSessionWrapper jsw = (JoltSessionWrapper) jswIter.next();
				       	jsw.getAppServerDomain();
				       	long lastRequestTime = jsw.getLastRequestTime();
				       	long curTime = System.currentTimeMillis();
				       	if( (curTime - lastRequestTime) > REQUEST_TIMEOUT )
				       	{
				       		jswIter.remove();
            			}
	        	}
	    	} // end of synchronized block
	    	
	    	List expiredList = new ArrayList();
	    	synchronized( availablePoolList )
	    	{
		        for( Iterator jswIter = availablePoolList.iterator(); jswIter.hasNext(); )
	        	{
   	        		JoltSessionWrapper jsw = (JoltSessionWrapper) jswIter.next();
			       	jsw.getAppServerDomain();
			       	long lastRequestTime = jsw.getLastRequestTime();
			       	long curTime = System.currentTimeMillis();
			       	if( (curTime - lastRequestTime) > REQUEST_TIMEOUT )
			       	{
			       		jswIter.remove();
			       		expiredList.add(jsw);
					}
				}
    		}
    		for( Iterator endIter = expiredList.iterator(); endIter.hasNext(); )
    		{
    			try
    			{
    				((JoltSessionWrapper) endIter.next()).endSession();
    			}
    			catch( SessionException se )
    			{
    			}
    		}
	}
	

    /**
     * Returns the current shared position and advances it modulo the cached list size, e.g. with 3
     * entries and position 2 it returns 2 and stores 0. Requires serverList, which
     * createConnection sets on its first call.
     */
    public synchronized int getNextServerIndex() 
    {
   		int curIndex = this.nextIndex;
   		int nextIndex = curIndex;
   		nextIndex++;
   		nextIndex = Math.abs(nextIndex % serverList.size());
	    this.nextIndex = nextIndex;
   		return curIndex;
   	}
    
    /**
     * Lets createConnection move the round-robin position to just past a failed entry.
     */
    public synchronized void setNextServerIndex(int index) 
    {
   		nextIndex = index;
   	}    
}
