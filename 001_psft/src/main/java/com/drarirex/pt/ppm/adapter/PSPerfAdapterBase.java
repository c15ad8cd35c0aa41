package com.drarirex.pt.ppm.adapter;

public class PSPerfAdapterBase{
    /**
     * Constructor.
     * 
     * @param a_handle the handle of native object
     */
    PSPerfAdapterBase(long a_handle){
        m_handle = a_handle;
        init();
        // Each instance records whether the library was loaded when it was built. A failed load is
        // retried by later constructors, so earlier instances keep false.
        m_nativeAvailable = m_initialized;
    }
    
    /**
     * Loads the library at most once. The lock stops two first constructors from loading it
     * together. A load Error is printed rather than thrown, so construction still succeeds.
     */
    private static void init(){
        if ( !m_initialized ){
            synchronized( m_init_lock ){
                if ( !m_initialized ){
                    try{
                        System.loadLibrary( "psperfagent" );
                        m_initialized = true;
                    }catch( Error e ){
                        System.out.println("PSPERF: Error loading PSPERFAGENT native library: " + e);
                    }
                }
            }
        }
    }

    /** Flag if the native adapter module has finished initializing */
    private static boolean m_initialized = false;

    /** Lock for thread safe initialization */
    private static final Object m_init_lock = new Object();
    
    /** Pointer to the native object for which the adapter was created */
    protected long m_handle = 0L;
    
    /** Flag if native module is loaded and ready for use. */
    protected boolean m_nativeAvailable = false;
}
