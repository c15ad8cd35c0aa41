// Stand-in for com.ibm.connector2.cics.ECIConnectionSpec; the in-process connections need no
// per-connection settings.
package com.ibm.connector2.cics;

import javax.resource.cci.ConnectionSpec;

public class ECIConnectionSpec implements ConnectionSpec {
}
