/*
 * Sends an INOUTMSG through the IMS connector's CCI classes and returns the reply in a new
 * INOUTMSG. The constructor builds a connection factory and a default connection spec. runInOut
 * uses the connection spec and interaction spec set by the caller, or falls back to defaults, and
 * passes both to invoke. invoke uses a connection set through setConnection if there is one.
 * Otherwise it opens a connection from the factory and closes it afterwards. It fills the output
 * record either directly or by copying a returned record through a byte stream.
 */
package sample.ims;

import sample.ims.data.INOUTMSG;

public class InOutImpl 
implements InOut 
{
    /**
     * Default spec built by initializeBinding; runInOut uses it when setConnectionSpec was never
     * given a non-null spec.
     */
    private javax.resource.cci.ConnectionSpec typeLevelConnectionSpec;

    /**
     * Holds the interaction spec of the most recent invoke; getInteractionSpec prefers it over the
     * configured one.
     */
    private javax.resource.cci.InteractionSpec invokedInteractionSpec;
    private javax.resource.cci.InteractionSpec interactionSpec;

    private javax.resource.cci.ConnectionSpec connectionSpec;
    /**
     * Connection supplied by the caller; while it is null, invoke opens and closes its own
     * connection on each call.
     */
    private javax.resource.cci.Connection connection;
    private javax.resource.cci.ConnectionFactory connectionFactory;

    public javax.resource.cci.ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
    public void setConnectionFactory(javax.resource.cci.ConnectionFactory newConnectionFactory) {
        connectionFactory = newConnectionFactory;
        // Dropping the held connection makes later calls open connections from the new factory.
        connection = null;
    }
    public javax.resource.cci.Connection getConnection() {
        return connection;
    }
    public void setConnection(javax.resource.cci.Connection newConnection) {
        connection = newConnection;
    }
    public javax.resource.cci.ConnectionSpec getConnectionSpec() {
        return connectionSpec;
    }
    public void setConnectionSpec(javax.resource.cci.ConnectionSpec newConnectionSpec) {
        connectionSpec = newConnectionSpec;
    }
    public javax.resource.cci.InteractionSpec getInteractionSpec() {
        // After any invoke this returns the spec that call used, such as the default built in
        // runInOut, even if setInteractionSpec was never called.
        return invokedInteractionSpec != null 
        ? invokedInteractionSpec 
        : interactionSpec;
    }
    public void setInteractionSpec(javax.resource.cci.InteractionSpec newInteractionSpec) {
        interactionSpec = newInteractionSpec;
    }
    protected void invoke(javax.resource.cci.ConnectionSpec cs, 
                          javax.resource.cci.InteractionSpec is,
                          javax.resource.cci.Record arg, 
                          javax.resource.cci.Record output
    )
    throws javax.resource.ResourceException 
    {
        javax.resource.cci.Connection conn = getConnection();
        javax.resource.cci.ConnectionFactory cf = getConnectionFactory();
        // Only a connection opened here is closed in the finally block; one supplied through
        // setConnection stays open for its owner.
        boolean localConnection = conn == null;
        if (localConnection && cf != null) {
            if (cs != null)
                conn = cf.getConnection(cs);
            else
                conn = cf.getConnection();
        }
        // With no held connection and no factory, nothing executes and output keeps its initial
        // contents.
        if (conn != null) {
            javax.resource.cci.Interaction interaction = conn.createInteraction();
            try {
                boolean executeInOut = true;
                // Uses the three-argument execute unless the adapter metadata reports it as
                // unsupported.
                if (cf != null) {
                    javax.resource.cci.ResourceAdapterMetaData raMD = cf.getMetaData();
                    if (raMD != null) {
                        executeInOut = raMD.supportsExecuteWithInputAndOutputRecord();
                    }
                }
                if (executeInOut)
                    interaction.execute(is, arg, output);
                else {
                    // The two-argument execute returns its own record, so when both records are
                    // Streamable its bytes are written out and read into output.
                    javax.resource.cci.Record result = interaction.execute(is, arg);
                    if (result != output
                        && result instanceof javax.resource.cci.Streamable
                        && output instanceof javax.resource.cci.Streamable) {
                        try {
                            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                            ((javax.resource.cci.Streamable)result).write(bytes);
                            ((javax.resource.cci.Streamable)output).read(
                                new java.io.ByteArrayInputStream(bytes.toByteArray()));
                        } catch (java.io.IOException e) {
                            throw new javax.resource.ResourceException(e.getMessage());
                        }
                    }
                }
            } finally {
                // The interaction is closed before the connection, and invokedInteractionSpec is
                // updated even when execute throws.
                interaction.close();
                if (localConnection) conn.close();
                invokedInteractionSpec = is;
            }
        }
    }
    
    /**
     * Generates the data bindings required for the model.
     */
    protected void initializeBinding()
    throws javax.resource.ResourceException {
        javax.resource.cci.ConnectionFactory cf = null;
        // The port comes from the system property sample.ims.portNumber, or 9999 when that
        // property is absent or not a number.
        com.ibm.connector2.ims.ico.IMSManagedConnectionFactory mcf = new com.ibm.connector2.ims.ico.IMSManagedConnectionFactory();
        try {
            mcf.setDataStoreName("dataStoreName");
            mcf.setHostName("hostname");
            mcf.setPortNumber(Integer.getInteger("sample.ims.portNumber", 9999));
        } catch (Exception e) {
            // Any setter failure is rethrown as a ResourceException carrying only the original
            // message.
            throw new javax.resource.ResourceException(e.getMessage());
        }
        cf = (javax.resource.cci.ConnectionFactory)mcf.createConnectionFactory();
        setConnectionFactory (cf);
        // The spec is created with no settings applied.
        typeLevelConnectionSpec = new com.ibm.connector2.ims.ico.IMSConnectionSpec();
    }

    public InOutImpl()
    throws javax.resource.ResourceException 
    {
        initializeBinding();
    }

    private javax.resource.cci.ConnectionSpec getTypeLevelConnectionSpec() 
    {
        return typeLevelConnectionSpec;
    }

    @Override
    public INOUTMSG runInOut(INOUTMSG arg) 
    throws javax.resource.ResourceException
    {
        javax.resource.cci.ConnectionSpec cs;

        cs = getConnectionSpec();
        // Reads the field rather than getInteractionSpec, so a spec from an earlier call is not
        // reused; without a configured spec, each call builds a new IMSInteractionSpec with
        // setUseConvID(true).
        javax.resource.cci.InteractionSpec interactionSpec = this.interactionSpec;
        try {
            if (cs == null) cs = getTypeLevelConnectionSpec();
            if (interactionSpec == null) 
            {
                interactionSpec = new com.ibm.connector2.ims.ico.IMSInteractionSpec();
                ((com.ibm.connector2.ims.ico.IMSInteractionSpec)interactionSpec).setUseConvID(true);
            }
        } catch (Exception e) {
            throw new javax.resource.ResourceException(e.getMessage());
        }

        // Each call gets a new output record for the reply.
        INOUTMSG output = new INOUTMSG();

        invoke(cs, interactionSpec, arg, output);

        return output;
    }
}
