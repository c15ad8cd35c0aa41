package com.drarirex.pt.ppm.adapter;

import com.drarirex.pt.ppm.api.IAgent;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfSampler;

/**
 * A JNI based sampler implementation.
 */
public class PSPerfSamplerAdapter extends PSPerfAdapterBase implements IPSPerfSampler{

    /**
     * Constructor
     * 
     * @param a_handle the address of associated native PSPerfSampler instance
     */
    public PSPerfSamplerAdapter(long a_handle){
        super( a_handle );
    }

    /**
     * See {@link IPSPerfSampler#sample(IAgent)}.
     */
    public void sample( IAgent agent ){
        ProcessStats stats = null;
        // Without the native library, or when native returns null, nothing is sampled and no event
        // is sent.
        if ( m_nativeAvailable ){
            stats = sample(m_handle);
        }
        if ( stats != null ){
            // process statistics event: CPU, process time, virtual and working set memory
            IPSPerfEvent ev = agent.newEvent(1, 200, 4);
            IPSPerfParams p = ev.newParams();
            p.setGauge(0, stats.pcntProcCPU);
            p.setNumeric(1, stats.processTime);
            p.setGauge(2, stats.procVirMem);
            p.setGauge(3, stats.procWSMem);

            ev.send(p, null );
        }
    }

    /**
     * get statistic data from the native part.
     * 
     * @param handle address of the PSPerfSampler object
     */
    public native ProcessStats sample( long handle );
}
