package com.drarirex.pt.ppm.adapter;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfParams;

/** 
 * Base class for wrappers of PeopleTools transaction.
 */
public class PSPerfTransWrapperBase{

	/** 
	 * Convert itself to a PPMI properitory data for the transaction.
     * 
     * @param typeInfo     points to an array of flags.
     * @param ldata        points to an araray of numerics.
     * @param ddata        points to an araray of double numerics.
     * @param sdata        points to strings.
     */
    protected void createData(int[] typeInfo, long[] ldata, double[] ddata, String sdata){ 
    	// typeInfo has a fixed layout of 16 ints: [0] params flag, [1..6] number types, [7] param
    	// string length, [8] contexts flag, [9..14] three (length, context id) pairs, [15] data
    	// length. sdata holds all strings back to back. A negative length means the string is
    	// absent.
    	int start=0;
        int end=0;
        int pos=0;
        int val;

        // When this flag is not g_TypeNone, m_params must already be set.
        if ( typeInfo[pos++] != g_TypeNone ){
            m_paramsExists = true;

            for ( int ii = 0; ii < g_TotalNumbers; ++ii ){
                val = typeInfo[pos++];

                // ldata and ddata are indexed by slot. An unknown code, including g_TypeNone,
                // leaves the slot unset.
                switch( val ){
                    case g_LongGauge:
                        m_params.setGauge( ii, ldata[ii] );
                        break;
					case g_LongNumeric:
						m_params.setNumeric( ii, ldata[ii] );
						break;
                    case g_LongCounter:
                        m_params.setCounter( ii, ldata[ii] );
                        break;
                    case g_DoubleGauge:
                        m_params.setGauge( ii, ddata[ii] );
                        break;
                    case g_DoubleNumeric:
                        m_params.setNumeric( ii, ddata[ii] );
                        break;
                    case g_DoubleCounter:
                        m_params.setCounter( ii, ddata[ii] );
                        break;
                }
            }

            val = typeInfo[pos++];

            if ( val >= 0 ){
                end = start + val;
                // The param string always goes into slot 6, after numeric slots 0-5.
                m_params.setString( 6, sdata.substring(start, end)); 
                start = end;
            }
        }else{
            m_paramsExists = false;
            // Skips the six type codes and the string length so the contexts flag is still read at
            // index 8.
            pos += g_TotalNumbers + 1;
        }

        if ( typeInfo[pos++] != g_TypeNone ){
            m_contextsExists = true;

            for (int ii = 0; ii < 3; ++ii){
                val = typeInfo[pos++];

                int ctxId = typeInfo[pos++];

                if ( val >= 0 ){
                    end = start + val;
                    m_contexts.set(ii, ctxId, sdata.substring(start, end));
                    start = end;
                }else{
                    // An absent context with a positive id is cleared. An id of zero or less
                    // leaves that slot untouched.
                    if ( ctxId > 0 ){
                        m_contexts.set(ii, ctxId, null);
                    }
                }
            }
        }else{
            m_contextsExists = false;
            // Skips the three (length, id) pairs.
            pos += 6;
        }

        val = typeInfo[pos++];

        // Example: sdata "abXYZhello" with lengths 2, 3, -1, -1, 5 yields param "ab", context 0
        // "XYZ", no text for contexts 1-2, and data "hello".
        if ( val >= 0 ){
            end = start + val;
            m_data = sdata.substring(start, end);
            start = end;
            m_dataExists = true;
        }else{
            m_dataExists = false;
        }
    }
    /**
     * See {@link IPSPerfParams}.
     */
    protected IPSPerfParams m_params = null;

	/**
	 * Flag to indicate if params data exists.
	 */
    protected boolean m_paramsExists;

	/**
	 * See {@link IPSPerfContexts}.
	 */
    protected IPSPerfContexts m_contexts = null;

	/**
	 * Flag to indicate if contexts data exists.
	 */
    protected boolean m_contextsExists;

    /**
     * Additional data of the transaction.
     */
    protected String m_data = null;

    /**
     * Flag to indicate if additinal data exists.
     */
    protected boolean m_dataExists;
    
    
    private static final int g_TotalNumbers = 6;
    private static final int g_TypeNone			= 0;
    private static final int g_LongGauge        = 1;
    private static final int g_LongNumeric		= 2;
    private static final int g_LongCounter      = 3;
    private static final int g_DoubleGauge      = 4;
    private static final int g_DoubleNumeric	= 5;
    private static final int g_DoubleCounter    = 6;
	
}
