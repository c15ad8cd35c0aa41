/*
 * Holds one application server address with a weight, a backup flag, an optional primary domain
 * and a list of failover domains, and opens a Jolt session against those failover domains. With an
 * empty list, getFailoverJoltSession returns null. Otherwise it either picks entries at random and
 * drops each failed domain from the pick range, or walks the list in order. Both strategies treat
 * the list as holding each domain as weight consecutive entries, with totalFailoverDomainWeights
 * equal to the list size. Callers must keep that total in step, since addFailoverDomain doesn't
 * change it.
 */
package psft.pt8.net;

import bea.jolt.JoltSessionAttributes;
import bea.jolt.SessionException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class TuxServerDomain implements Comparable, Serializable
{
    private String serverString;
    private int weight;
    private List failoverDomains;
    private boolean randomizeFailoverDomains;
    private int totalFailoverDomainWeights;
    private boolean  backup;
    protected TuxServerDomain primarySvrDomain;

    /**
     * Shared by all instances and seeded from the clock.
     */
    private static Random random = null;
      static {
        random = new Random(System.currentTimeMillis());
      }

    final static boolean DEBUG = false;

    final static boolean DEBUG_ERROR = true;


    public TuxServerDomain(String serverString) {
        this(serverString, 1);
    }

    public TuxServerDomain(String serverString, int weight) {
      this(serverString, weight, true);
    }

    /**
     * The shorter constructors default to weight 1 and random failover order.
     */
    public TuxServerDomain(String serverString, int weight, boolean randomize) {
      this.serverString = null;
      this.weight = 0;
      this.failoverDomains = null;
      this.randomizeFailoverDomains = true;
      this.totalFailoverDomainWeights = 0;
      this.backup = false;
      this.primarySvrDomain = null;

      this.serverString = serverString;
      this.weight = weight;
      this.randomizeFailoverDomains = randomize;
      this.failoverDomains = new ArrayList();
    }

    public String getServer()
    {
      return this.serverString;
    }

    public int getWeight() {
      return this.weight;
    }

    public void setWeight(int wt)
    {
      this.weight = wt;
    }

    public boolean isBackupAppServerDomain() {
      return this.backup;
    }

    public void setBackupAppServerDomain(boolean backup) {
      this.backup = backup;
    }

    public void setPrimaryAppServerDomain(TuxServerDomain primary)
    {
      this.primarySvrDomain = primary;
    }

    public TuxServerDomain getPrimaryAppServerDomain()
    {
      return this.primarySvrDomain;
    }

    public boolean hasFailoverDomains() {
      return !this.failoverDomains.isEmpty();
    }

    public int getTotalFailoverDomainWeights() {
      return this.totalFailoverDomainWeights;
    }

    public void setTotalFailoverDomainWeights(int wt) {
      this.totalFailoverDomainWeights = wt;
    }

    public void setRandomizeFailoverDomains(boolean ran) {
      this.randomizeFailoverDomains = ran;
    }

    /**
     * Adds a single entry only; it adds no further copies for the weight and leaves the total
     * unchanged.
     */
    public void addFailoverDomain(TuxServerDomain svrDomain) {
      this.failoverDomains.add(svrDomain);
  }

    public JoltSessionWrapper getFailoverJoltSession(String oprId, String clientName, int idleTimeout, int sendTimeout, int receiveTimeout)
      throws SessionException{
      JoltSessionWrapper jSessionWrap = null;

	      // The else below pairs with the inner if, so with no failover domains nothing is tried
	      // and null is returned.
	      if (hasFailoverDomains())  
            if (this.randomizeFailoverDomains)
	      {
              boolean connectionSucceeded = false;

              int totalWeight = this.totalFailoverDomainWeights;
              // The remainder lies between -(totalWeight-1) and totalWeight-1, so its absolute
              // value is a valid index below totalWeight; a total of zero makes the modulo throw
              // ArithmeticException.
              int index = Math.abs(random.nextInt() % totalWeight);

	          //
	          // Pick a serverDomain using index as starting point and make connection
	          // try the next available serverDomain until connection is successful, return null
	          // if all attempts fails 
	          //
	          while (totalWeight > 0 && !connectionSucceeded)
	          {
	              TuxServerDomain nextDomain = (TuxServerDomain)this.failoverDomains.get(index);
	              String server = nextDomain.getServer();
	              JoltSessionAttributes jsa = new JoltSessionAttributes();
	              jsa.setString("APPADDRESS", server);
	              jsa.setInt("IDLETIMEOUT", idleTimeout);
	              jsa.setInt("SENDTIMEOUT", sendTimeout);
	              jsa.setInt("RECVTIMEOUT", receiveTimeout);
	              try {
		      		      jSessionWrap = new JoltSessionWrapper(jsa, nextDomain, oprId, clientName, idleTimeout, sendTimeout, receiveTimeout);
		      		      connectionSucceeded = true;
	              } catch(SessionException ssex) {
		      		      if(!connectionSucceeded) { 
		      		          //
		      		          // move the failed domain past the chosen range so it won't be picked in future retries & adjust total weight
		      		          // 
		      		          if(DEBUG_ERROR) System.out.println(ssex.toString());
		      		          int domainWeight = nextDomain.getWeight();
        	            // Returns null when the failed domain was the only one still in range.
        	            if(totalWeight-domainWeight==0) return null;

		      		          // equals compares server and weight, so indexOf finds this domain's
		      		          // first entry, and its block is swapped to the end of the range [0,
		      		          // totalWeight). With list A,A,B,C,C,C (weights 2,1,3) and A failing,
		      		          // swaps (0,5) and (1,4) give C,C,B,C,A,A, and the range shrinks to
		      		          // 4. The new order stays in the list for later calls.
		      		          int swapStartIndex = this.failoverDomains.indexOf(nextDomain);
		      		          int swapEndIndex = totalWeight-1;
		      		          for(int i=0; i<domainWeight && (swapStartIndex<swapEndIndex); i++) {
		      		              Collections.swap(this.failoverDomains, swapStartIndex, swapEndIndex);
		      		      		      swapStartIndex++;
		      		              swapEndIndex--;
		      		          }
		      		          totalWeight -= (domainWeight);
		      		          // The next pick comes only from domains that haven't failed yet.
		      		          index = Math.abs(random.nextInt() % totalWeight); // pick the next one
		              }
	              }

	          } 
            
	        } else { // fixed order strategy
	          boolean connectionSucceeded = false;
	          Iterator iter = this.failoverDomains.iterator();
	          while(iter.hasNext() && !connectionSucceeded) {
	              TuxServerDomain nextDomain = (TuxServerDomain)iter.next();
	              int domainWeight = nextDomain.getWeight(); // assumed to be positive always
	              String server = nextDomain.getServer();
	              JoltSessionAttributes jsa = new JoltSessionAttributes();
	              jsa.setString("APPADDRESS", server);
	              jsa.setInt("IDLETIMEOUT", idleTimeout);
	              jsa.setInt("SENDTIMEOUT", sendTimeout);
	              jsa.setInt("RECVTIMEOUT", receiveTimeout);
	                try {
	                  jSessionWrap = new JoltSessionWrapper(jsa, nextDomain, oprId, clientName, idleTimeout, sendTimeout, receiveTimeout);
	                  connectionSucceeded = true;
	                } catch(SessionException ssex) {
	                  if(!connectionSucceeded) { 
                      if(DEBUG_ERROR) System.out.println(ssex.toString());
	                      // Skips the failed domain's remaining weight-1 entries so the next try
	                      // is a different domain.
	                      for(int i=0; i<(domainWeight-1); i++)
	                        iter.next();      
	                  }
	                }
	          }
	        }
	      return jSessionWrap;
    }

    public boolean equals(Object that) {

      if (this == that)
        return true;

      if (!(that instanceof TuxServerDomain))
        return false;

      TuxServerDomain thatDomain = (TuxServerDomain)that;

      // Both server and weight must match.
      return((this.serverString.equals(thatDomain.serverString)) &&
         (this.weight == thatDomain.weight));
    }

  public int compareTo(Object thatObj) {

      final int BEFORE = -1;
      final int EQUAL = 0;
      final int AFTER = 1;

      if (this == thatObj)
        return EQUAL;

      // Orders by weight alone, so different servers with equal weight compare as EQUAL; an
      // argument of another type throws ClassCastException.
      TuxServerDomain thatDomain = (TuxServerDomain)thatObj;

      // Rule 1 : Lower Weight Compares as Less
      if(this.weight < thatDomain.weight)
        return(BEFORE);
      else if(this.weight > thatDomain.weight)
        return(AFTER);

      return(EQUAL);
    }
}
