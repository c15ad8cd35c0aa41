package psft.pt8.auth;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;

/**
 * Supplies the Hashtable used as the cache. It is taken from the Portal app's shared class when
 * that can be reached, and is otherwise a new private table.
 */
public class PSCacheHashTableLoaderImpl
{
    /** an internal logger for this class */
    private static Logger logger = Logger.getLogger(PSCacheHashTableLoaderImpl.class.getName());

    // Constructor
    public PSCacheHashTableLoaderImpl()
    {
    }

    /*-----------------------------------------------------------------------*/

    /** Returns a completely separate (local) hashtable instead of the
     *  shared one.
     *
     *  @return an instance of java.util.Hashtable
     */
    public java.util.Hashtable getHashtable()
    {
        java.util.Hashtable h = null;
        logger.info("Initializing a new local Hashtable... (instead of the shared one)");            
        h = new java.util.Hashtable();
        return h;
    }

    /** A static version of getHashtable(), only callable from within
     *  a servlet context, where we can exert a lot more effort in
     *  finding a reasonable implementation.
     *
     * @param config the config of the active servlet
     * @return a java.util.Hashtable instance which will be the best suited
     *         replacement for the PS-specific PSCacheHashtable class present
     *          in the app server's version of the 'Portal' servlet app
     */
     public static java.util.Hashtable getHashtable(ServletConfig config)
    {
        java.util.Hashtable h = null;
        String chosen        = null;
        final String DEFAULT_CMDINTERFACE     = "com.drarirex.pt.portlet.container.global.InitCache";
        final String DEFAULT_METHOD      = "getHashtable";
        final String OVERRIDE_KEY        = "PSAuthenticator.getHashtable";
        final String chosenClassName     = "java.util.Hashtable";
        String chosenMethod   = DEFAULT_METHOD;
        chosen = DEFAULT_CMDINTERFACE; // might change shortly...

        String override = config.getInitParameter(OVERRIDE_KEY);
        if (override != null && override.length() > 0)
        {
            // The init parameter replaces only the class name. The method looked up is always the
            // no-argument getHashtable.
            chosen = override;
        }
        // Reflection is tried only when the servlet context name is "Portal", ignoring case. Every
        // other context gets a local table.
        if ("Portal".equalsIgnoreCase(config.getServletContext().getServletContextName()))
        {
            try
            {
                Class cmdClass = Class.forName(chosen);
                Method m = cmdClass.getMethod(chosenMethod);
                if (m != null && classForName(chosenClassName).isAssignableFrom(m.getReturnType()))
                {
                    // The chosen class needs a public no-argument constructor, because
                    // getHashtable is invoked on a fresh instance.
                    java.util.Hashtable hTable = (java.util.Hashtable) m.invoke(cmdClass.newInstance());
                    h = hTable;
                }
                else
                {
                    throw new Exception("PSAuthenticator: class: " + chosen + " method: " + m + " isn't usable!");
                }
            }
            catch (Exception e)
            {
                // Fall through to using our own _local_ implementation...
                logger.log(Level.SEVERE, "The shared library is inaccessible. Portlet support probably isn't possible.", e);
            }
        }
        // Any failure above is logged and leaves h null, so this fallback means the method never
        // returns null.
        if (h == null)
        {
            h = new PSCacheHashTableLoaderImpl().getHashtable();
        }
        return h;
    }

    static Class classForName(String className) 
    {
        try 
        {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException e) 
        {
            // A missing class surfaces as an Error, which the catch (Exception) in
            // getHashtable(ServletConfig) does not intercept.
            NoClassDefFoundError e2 = new NoClassDefFoundError(e.getMessage());
            throw e2;
        }
    }

}
