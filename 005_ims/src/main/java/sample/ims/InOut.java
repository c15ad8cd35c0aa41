/*
 * Contract for sending one INOUTMSG record and getting the reply record back.
 */
package sample.ims;

import sample.ims.data.INOUTMSG;

public interface InOut {
    INOUTMSG runInOut(INOUTMSG arg)
        throws javax.resource.ResourceException;
}
