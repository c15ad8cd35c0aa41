// Stand-in for com.ibm.connector2.ims.ico.IMSConnectionSpec; the in-process connections need no
// per-connection settings.
package com.ibm.connector2.ims.ico;

import javax.resource.cci.ConnectionSpec;

public class IMSConnectionSpec implements ConnectionSpec {
}
