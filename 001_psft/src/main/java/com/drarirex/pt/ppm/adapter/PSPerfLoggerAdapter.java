package com.drarirex.pt.ppm.adapter;

import com.drarirex.pt.ppm.api.IPSPerfLogger;

/**
 * JNI adapter class forwards message logging from Java to native.
 */
public class PSPerfLoggerAdapter extends PSPerfAdapterBase implements IPSPerfLogger{

    /**
     * Constructor.
     * 
     * @param a_handle the handle of native object
     * @param a_ppmiTracing flag if PPMI tracing is enabled
     */
    PSPerfLoggerAdapter(long a_handle, boolean a_ppmiTracing){
        super(a_handle);
        // Tracing is fixed at construction. trace() and isTracing() read only this copy.
        m_bPPMITracingEnabled = a_ppmiTracing;
    }

    /**
     * See {@link IPSPerfLogger#log(String)}.
     */
    public void log(String msg){
        // The message goes to native unchanged, with no null check.
        logNative(m_handle, msg);
    }

    /**
     * See {@link IPSPerfLogger#log(String,Exception)}.
     */
    public void log(String msg, Exception e){
        // Builds "msg Exception: e" from whichever parts are non-null. With both null, an empty
        // string is still logged.
        StringBuffer sb = new StringBuffer();
        if (msg != null) {
        	sb.append(msg);
        }
        if (e != null) {
        	sb.append(" Exception: ").append(e.toString());	
        }
        	
        logNative(m_handle, sb.toString());
    }

    /**
     * See {@link IPSPerfLogger#trace(String)}.
     */
    public void trace(String msg){
    	// With tracing off the message is dropped here, so no JNI call is made.
    	if( m_bPPMITracingEnabled ){
    		traceNative(m_handle, msg);
    	}
    }

    /**
     * See {@link IPSPerfLogger#isTracing()}.
     */
    public boolean isTracing(){
        return m_bPPMITracingEnabled;
    }

    /**
     * Write into a log files. The implementation is in the native part.
     * 
     * @param handle address of the native logger object
     * @param msg the message to log
     */
    public native void logNative( long handle, String msg );

    /**
     * Write into a trace files. The implementation is in the native part.
     * 
     * @param handle address of the native logger object
     * @param msg the message to trace
     */
    public native void traceNative( long handle, String msg );

    /** flag if Tracing is enabled*/
    protected boolean m_bPPMITracingEnabled = false;
}
