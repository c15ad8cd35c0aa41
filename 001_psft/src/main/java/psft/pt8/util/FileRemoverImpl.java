package psft.pt8.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A single low-priority daemon thread that deletes queued FileRemover entries once they expire.
 */
class FileRemoverImpl implements Runnable
{

	// ************************* Instance Variables *******************************

    public static boolean debug = false;

    private static	long			g_SleepTime			= 1000*30; // sleep for 30 seconds.

    //making the lock final should prevent some very obscure
    //deadlock problems.
    private static final Object		lock				= new Object();

  	// global reference to this singleton
    private static FileRemoverImpl 		g_FileRemoverImpl	= null;
	// all incoming requests are first put in the incoming queue.
    private static Vector			g_IncomingQueue		= null;
	// all waiting expired files are held inside the waiting queue.
    private static Vector			g_WaitingQueue		= null;
    //the default wait-time.
    private static final long		g_HalfMinute		= 1000*30;

    //waitingForWork
    private volatile boolean	waitingForWork	= true;


	// *************************** Constructors ***********************************

    FileRemoverImpl() {

		// Daemon, so a pending deletion never keeps the JVM alive.
		Thread terminator = new Thread(this, "PSFile-Remover");
		terminator.setDaemon(true);
		terminator.setPriority(Thread.MIN_PRIORITY);
		terminator.start();
	}

	// **************************** Public Methods ********************************

    // lock is a private static final object, so the singleton
    // is created only once.
    static void add(FileRemover obj) {
	// The lock guarantees the thread and both queues are created only once.
	synchronized (lock)
	    {
	    // if the g_FileRemoverImpl is null, then create a new one.
	    if (g_FileRemoverImpl == null)
		{
		// also allocate the queues if its not allocated yet.
		g_IncomingQueue = new Vector();
		g_WaitingQueue	= new Vector();
		g_FileRemoverImpl = new FileRemoverImpl();
		}
	    }



	    // add the object into the incoming queue.

	    //Turn the relative sleeptime into an absolute expiration time, so in
		//FileRemoverImpl.run we know how long the file has to hang around.
        obj.sleeptime += System.currentTimeMillis();

        // The entry is queued before WakeupNow, so the emptiness check in run() either sees it or
        // receives the notify.
        g_IncomingQueue.addElement(obj);

	    // thread should be alive after this, so let is wakeup now.
	    g_FileRemoverImpl.WakeupNow();

    }

    //Wakes up the thread only if it is waiting for work.  If the thread is
    //in a timed sleep, then there's no need to wake it up.
    private synchronized void WakeupNow() {


	// notify is sent only to a thread blocked in wait(). Clearing the flag stops later adds from
	// notifying again.
	if (waitingForWork)
	    notify();
	waitingForWork = false;
    }


	public void run() {

		while(true) {
	    //The thread waits until there is at least one FileRemover request

// lock here so we can check for new tasks in one go..
	    	synchronized(this) {
		   		// The check and wait() share this monitor with WakeupNow, so a wakeup cannot slip
		   		// between them.
		   		if((g_WaitingQueue.isEmpty()) && (g_IncomingQueue.isEmpty())) {
					waitingForWork = true;
		    		try {
                    	if(debug)
			       			System.out.println("Going to wait...");
			    		wait();
						}
						catch (InterruptedException e) {}
					}
			}
	    //Now we have some work to do!!

		synchronized(g_IncomingQueue) {
	    //copy over pending files in incoming queue to
	    //our waiting queue.
		if(!g_IncomingQueue.isEmpty()) {
		    Enumeration enumeration = g_IncomingQueue.elements();
		    while(enumeration.hasMoreElements()){
			g_WaitingQueue.addElement(enumeration.nextElement());
		    }

		    // empty the incoming queue now.
		    g_IncomingQueue.removeAllElements();

			if(debug)
				System.out.println("Checking elements....for shorter sleeptimes");
		}
		}

		//Look for the shortest remaining sleep time, at most half a minute.
		long duration = g_HalfMinute;
		FileRemover obj;

		// The sleep time is reset to the cap on each pass. Example: expiries 10 s and 45 s away
		// give a 10 s sleep.
		g_SleepTime = g_HalfMinute;

		for (int i = 0; i < g_WaitingQueue.size(); i++){
			obj = (FileRemover) g_WaitingQueue.elementAt(i);

			if (debug){
				System.out.print("Checking object #");
				System.out.println(i);
				System.out.print("sleep time is ");
				System.out.println(obj.sleeptime);
			}

			duration = obj.sleeptime - System.currentTimeMillis();

			if (debug){
				System.out.print("Duration is ");
				System.out.println(duration);
				System.out.print("objects's sleep time is ");
				System.out.println(obj.sleeptime);
			}

			if( duration < g_SleepTime)
			{
				g_SleepTime = duration;
			}
		}

	    try {
		if (debug)
		    System.out.println("Going to sleep at ..." + System.currentTimeMillis());
		// Zero or negative means an entry is already due, so the sleep is skipped.
		if(g_SleepTime > 0)
			Thread.sleep(g_SleepTime);
	    }
	    catch(InterruptedException e) {
	    }

	    //Waking up and checking for whoever's expired.
		long curTime = System.currentTimeMillis();
	    if (debug)
		System.out.println("Waking up at ..." + curTime);
	    for (int i = 0; i < g_WaitingQueue.size(); i++)
		{
		obj = (FileRemover) g_WaitingQueue.elementAt(i);
		if (obj.sleeptime <= curTime) //this pertains to each object's expiration time.
		    {
		    // An entry whose deletion is incomplete stays queued and is retried on the next pass.
		    if (obj.removeFileNow())
			g_WaitingQueue.removeElementAt(i);
		    }
		}
		}//while loop ends
	}


}
