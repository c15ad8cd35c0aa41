package psft.pt8.util;

import java.util.Enumeration;
import java.util.Vector;

import psft.pt8.gen.BuildConstants;

/**
 * Static registry of Runnables that cleanup() runs on demand.
 */
public class CleanupHandler implements BuildConstants{

    private static Vector cleanupQueue = null;
    /*
        Adds a runnable object to a queue of objects to be run when the cleanup
        method is called.
    */
    public static boolean registerCleanup(Runnable runnable) {
        if (cleanupQueue == null) {
           cleanupQueue = new Vector();
        }
        // Inserting at the front makes cleanup() run the most recently registered task first.
        cleanupQueue.insertElementAt(runnable, 0);
        return true;
    }

    /*
        Runs all objects in the cleanupQueue.
    */
    public static void cleanup() {
        // The queue is not cleared, so calling cleanup() again runs every task again.
        if (cleanupQueue != null) {
            Enumeration cleanups = cleanupQueue.elements();
            while (cleanups.hasMoreElements()) {
                try {
                    ((Runnable) cleanups.nextElement()).run();
                } catch (Exception x) {
                    // don't stop if one cleanup fails ...just proceed.
                }
            }
        }
    }
}
