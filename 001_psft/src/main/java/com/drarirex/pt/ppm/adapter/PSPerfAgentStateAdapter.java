package com.drarirex.pt.ppm.adapter;

import com.drarirex.pt.ppm.api.IPSAgentStateNotifier;

/**
 * JNI adapter that forwards agent state changes from Java to native.
 */
public class PSPerfAgentStateAdapter extends PSPerfAdapterBase implements IPSAgentStateNotifier{
    
    /**
     * Package-private. The handle is the address of the native agent state object, and every
     * notification passes it back to native.
     */
    PSPerfAgentStateAdapter(long a_handle){
        // The notification methods below call native code directly without consulting
        // m_nativeAvailable, so they depend on the library load in this constructor.
        super(a_handle);
    }

    /**
     * See {@link IPSAgentStateNotifier#onFilterChange(int,int)}.
     */
    public void onFilterChange(int nFilterMask, int nSamplingRate){
        // Tell the native part that the filter mask or sampling rate is changed.
        onFilterChange(m_handle, nFilterMask, nSamplingRate);
    }

    /**
     * See {@link IPSAgentStateNotifier#onBufferFlush()}.
     */
    public void onBufferFlush(){
        // Tell the native part that a buffer flush takes place.
        onBufferFlush(m_handle);
    }

    /**
     * JNI call to tell the native part that the filter mask or sampling rate
     * of the PSPERF agent state is changed
     * 
     * @param handle address of the PSPerfAgentState object
     * @param nFilterMask the subscription mask
     * @param nSamplingRate the sampling rate
     */
    public native void onFilterChange( long handle, int nFilterMask, int nSamplingRate );
    
    /**
     * JNI call to tell the native part that buffer flush takes place
     * 
     * @param handle address of the PSPerfAgentState object
     */
    public native void onBufferFlush(long handle);
}
