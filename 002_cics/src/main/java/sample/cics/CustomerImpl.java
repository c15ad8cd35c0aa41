/*
 * Looks up a customer record through a CICS ECI resource adapter using the Common Client
 * Interface. The constructor configures a managed connection factory and a default connection
 * spec. getCustomer chooses the connection and interaction specs, falling back to defaults, and
 * passes them to invoke. invoke obtains or reuses a connection, runs one interaction and fills a
 * fresh CustomerInfo. The spec used last is remembered and reported by getInteractionSpec.
 */
package sample.cics;

import com.ibm.connector2.cics.ECIConnectionSpec;
import com.ibm.connector2.cics.ECIInteractionSpec;
import com.ibm.connector2.cics.ECIManagedConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.cci.Streamable;

import sample.cics.data.CustomerInfo;

public class CustomerImpl implements Customer {

       /**
        * Default ECIConnectionSpec built in initializeBinding, used whenever no connectionSpec has
        * been set.
        */
       private ConnectionSpec typeLevelConnectionSpec;

       /**
        * Spec passed to the most recent invoke, recorded even when that interaction failed.
        */
       private InteractionSpec invokedInteractionSpec;
       private InteractionSpec interactionSpec;
       private ConnectionSpec connectionSpec;
       private Connection connection;
       private ConnectionFactory connectionFactory;

/*
	  *@see Customer#getCustomer(CustomerInfo)
    */
    public CustomerInfo getCustomer(CustomerInfo arg) throws ResourceException {
    	// An explicitly set connectionSpec takes precedence over the type-level default.
    	ConnectionSpec cs = getConnectionSpec();
    	InteractionSpec interactionSpec = this.interactionSpec;
        try {
        	if (cs == null) {
        		cs = getTypeLevelConnectionSpec();
        	}

        	// The default spec is built locally and not stored in the field, so each call without
        	// a configured spec creates a new one naming function taderc99.
        	if (interactionSpec == null) {
        		interactionSpec = new ECIInteractionSpec();
        		((ECIInteractionSpec)interactionSpec).setFunctionName("taderc99");

        	}
        } catch (Exception e) { 
        	// Any failure while preparing the specs is rethrown as a ResourceException carrying
        	// only the original message.
        	throw new ResourceException(e.getMessage()); 
        }

        CustomerInfo output = new CustomerInfo();
        invoke(cs,interactionSpec, arg, output);
        return output;
    }

    /**
     * Returns the connectionFactory.
     * @return ConnectionFactory
     */
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * Sets the connectionFactory.
     * @param newConnectionFactory The connectionFactory to set
     */
    public void setConnectionFactory(ConnectionFactory newConnectionFactory) {
        connectionFactory = newConnectionFactory;
        // Dropping the cached connection makes the next invoke obtain one from the new factory and
        // close it afterwards.
        connection = null;
    }

    /**
     * Returns the resource adapter connection.
     * @return Connection
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Sets the resource adapter connection.
     * @param newConnection The connection to set
     */
    public void setConnection(Connection newConnection) {
        connection = newConnection;
    }

    /**
     * Returns the connectionSpec.
     * @return ConnectionSpec
     */
    public ConnectionSpec getConnectionSpec() {
        return connectionSpec;
    }

    /**
     * Sets the connectionSpec.
     * @param newConnectionSpec The connectionSpec to set
     */
    public void setConnectionSpec(ConnectionSpec newConnectionSpec) {
        connectionSpec = newConnectionSpec;
    }

    /**
     * Returns the interactionSpec.
     * @return InteractionSpec
     */
    public InteractionSpec getInteractionSpec() {
    	// After a call, this returns the spec actually used, including the default one created
    	// inside getCustomer.
    	return invokedInteractionSpec != null ? invokedInteractionSpec : interactionSpec;
    }

    /**
     * Sets the interactionSpec.
     * @param newInteractionSpec The interactionSpec to set
     */
    public void setInteractionSpec(InteractionSpec newInteractionSpec) {
        interactionSpec= newInteractionSpec;
    }

    /**
     * Invokes a service to provide data content for the output bean.
     * @param cs the connection spec
     * @param is the interaction spec
     * @param arg the input bean
     * @param output the output bean
     */
    protected void invoke(ConnectionSpec cs,InteractionSpec  is, Record arg, Record output) throws ResourceException {
        Connection conn = getConnection();
        ConnectionFactory cf = getConnectionFactory();
        // A connection obtained here is owned by this call and closed in the finally block; one
        // supplied through setConnection is left open.
        boolean localConnection = conn == null;

        // With neither a connection nor a factory, conn stays null and nothing runs, so the caller
        // gets an empty CustomerInfo back.
        if (localConnection && cf != null) {
        	if (cs != null) {
        	   conn = cf.getConnection(cs);
        	   } else {
        	   	 conn = cf.getConnection();
        	   	}
        }
        if (conn != null) {
        	Interaction interaction = conn.createInteraction();
        	try {
        		boolean executeInOut = true;
        		if (cf != null) {
        			// Adapter metadata decides whether execute can fill a caller-supplied output
        			// record; without a factory or metadata the three-argument form is assumed.
        			ResourceAdapterMetaData raMD = cf.getMetaData();
        			if (raMD != null) {
        				executeInOut =
        						raMD.supportsExecuteWithInputAndOutputRecord();
        			}
        		}
        		if (executeInOut) {
        			interaction.execute(is, arg, output);
        			} else {
        				// Otherwise the adapter returns its own record, whose stream content is
        				// copied into output.
        				copyRecord(interaction.execute(is, arg), output);
        				}

        	} finally {
        		interaction.close();
        		if (localConnection) {
        			conn.close();
        		}

        		invokedInteractionSpec = is;
        	}
        }
    }

    /**
     * Configures the ECI managed factory with gateway URL, server and user credentials, then
     * derives the CCI connection factory from it.
     */
    protected void initializeBinding() throws ResourceException {

            ConnectionFactory cf = null;
	        ECIManagedConnectionFactory mcf = new ECIManagedConnectionFactory();
            try {
              	mcf.setConnectionURL("cics-gateway.example");
              	mcf.setPassword("<password>");
              	mcf.setServerName("cicsserver");
            	mcf.setUserName("sampleuser");
	    	} catch (Exception e) { 
	   	        throw new ResourceException(e.getMessage());
	    	}

        // Called without a connection manager, so the adapter's own default manager handles
        // connections outside a container.
        cf = (ConnectionFactory)mcf.createConnectionFactory();

        setConnectionFactory(cf);    

    	typeLevelConnectionSpec = new ECIConnectionSpec();
    }

    /**
     * Binding happens at construction, so configuration errors surface as a ResourceException from
     * new CustomerImpl().
     */
    public CustomerImpl() throws ResourceException {
		super();

		// Initialize the service binding
		initializeBinding();
	}

	private ConnectionSpec getTypeLevelConnectionSpec() {
		return typeLevelConnectionSpec;
	}

	private static void copyRecord(Record from, Record to) throws ResourceException {
		// Records that are not both Streamable are left untouched, leaving output with its default
		// values.
		if (from instanceof Streamable && to instanceof Streamable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				((Streamable) from).write(bytes);
				((Streamable) to).read(new ByteArrayInputStream(bytes.toByteArray()));
			} catch (IOException e) {
				throw new ResourceException(e.getMessage());
			}
		}
	}
}
