/*
 * Calls the EC03 program through the CICS ECI resource adapter using the JCA Common Client
 * Interface. The constructor builds a connection factory from fixed settings and a default
 * connection spec. The public invoke uses the caller's connection spec if one is set, otherwise
 * that default. It also builds an interaction spec with function name EC03 when none is set. The
 * protected invoke then borrows a set connection, or opens and closes its own, and executes into a
 * fresh output record.
 */
package sample.cics;

import com.ibm.connector2.cics.ECIConnectionSpec;
import com.ibm.connector2.cics.ECIInteractionSpec;
import com.ibm.connector2.cics.ECIManagedConnectionFactory;

import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceAdapterMetaData;

import sample.cics.data.EC03ChannelRecord;

/**
 * Implementation for EC03
 */
public class Ec03Impl implements Ec03 {

	/** The type level connection spec. */
	private ConnectionSpec typeLevelConnectionSpec;

	/** The invoked interaction spec. */
	private InteractionSpec invokedInteractionSpec;

	/** The interaction spec. */
	private InteractionSpec interactionSpec;
	
	/** The connection spec. */
	private ConnectionSpec connectionSpec;
	
	/** The connection. */
	private Connection connection;
	
	/** The connection factory. */
	private ConnectionFactory connectionFactory;


	/**
	 * Method invoke.
	 * @param inputRecord the input record
	 * @return the output record
	 * @throws ResourceException the resource exception
	 */
	public EC03ChannelRecord invoke(EC03ChannelRecord inputRecord) throws ResourceException {

		// A connection spec set through setConnectionSpec takes precedence over the default one.
		ConnectionSpec cs = getConnectionSpec();
		InteractionSpec interactionSpec = this.interactionSpec;

		try {

			if (cs == null) {
				// Falls back to the spec created in initializeBinding.
				cs = (ConnectionSpec) getTypeLevelConnectionSpec();
			}

			if (interactionSpec == null) {
				// The new spec goes only into the local variable, so a call with no spec set
				// builds a new one each time.
				interactionSpec = new ECIInteractionSpec();
				((ECIInteractionSpec) interactionSpec).setFunctionName("EC03");
			}

		} catch (Exception e) {
			// Any failure here is rethrown as a ResourceException that keeps only the message, not
			// the cause.
			throw new ResourceException(e.getMessage());
		} 
		
		// A fresh channel record per call, so outputs from separate calls do not share state.
		EC03ChannelRecord output = new EC03ChannelRecord();
		invoke(cs, interactionSpec, inputRecord, output);

		return output;

	}

	/**
	 * Method getConnectionFactory.
	 */
	public ConnectionFactory getConnectionFactory() {

		return this.connectionFactory;
	}

	/**
	 * Method setConnectionFactory.
	 */
	public void setConnectionFactory(ConnectionFactory newConnectionFactory) {

		this.connectionFactory = newConnectionFactory;
		// Dropping the cached connection makes the next invoke open one from the new factory
		// instead of reusing one from the old.
		this.connection = null;
	}

	/**
	 * Method getConnection.
	 */
	public Connection getConnection() {

		return this.connection;
	}

	/**
	 * Method setConnection.
	 */
	public void setConnection(Connection newConnection) {

		this.connection = newConnection;
	}

	/**
	 * Method getConnectionSpec.
	 */
	public ConnectionSpec getConnectionSpec() {

		return this.connectionSpec;
	}

 	/**
	 * Method setConnectionSpec.
	 */
	public void setConnectionSpec(ConnectionSpec newConnectionSpec) {

		this.connectionSpec = newConnectionSpec;
	}

	/**
	 * Method getInteractionSpec.
	 */
	public InteractionSpec getInteractionSpec() {

		// Reports the spec the last invoke actually used, such as a default-built EC03 spec, ahead
		// of the configured one.
		return this.invokedInteractionSpec != null ? this.invokedInteractionSpec
				: this.interactionSpec;
	}

	/**
	 * Method setInteractionSpec.
	 */
	public void setInteractionSpec(InteractionSpec newInteractionSpec) {

		this.interactionSpec = newInteractionSpec;
	}

	/**
	 * Method to do invocation.
	 */
	protected void invoke(ConnectionSpec cs, InteractionSpec is, Record arg,
			Record output) throws ResourceException {

		Connection conn = getConnection();
		ConnectionFactory cf = getConnectionFactory();
		// Only a connection opened here is closed in the finally block; a connection supplied
		// through setConnection is left open.
		boolean localConnection = conn == null;

		if (localConnection && cf != null) {

			if (cs != null) {
				conn = cf.getConnection(cs);
			} else {
				conn = cf.getConnection();
			}
		}

		// With neither a connection nor a factory, nothing executes and the caller gets an output
		// record that was never filled, without any error.
		if (conn != null) {
			Interaction interaction = conn.createInteraction();
			try {
			    
			    boolean executeInOut = true; // default relying on RA support unless RAMD states otherwise.
		        if(cf != null)
		        {
		            // Adapter metadata, when available, decides between the three-argument and the
		            // two-argument execute.
		            ResourceAdapterMetaData raMD = cf.getMetaData();
		            if(raMD != null)
		                executeInOut = raMD.supportsExecuteWithInputAndOutputRecord();
		        }
		        
		        if(executeInOut)
		            interaction.execute(is, arg, output);
				else {
				    // The two-argument form returns its own record, so its entries are copied into
				    // output when both records are Maps.
				    Record result = interaction.execute(is, arg);
				    if (result != output && result instanceof Map && output instanceof Map)
				        ((Map) output).putAll((Map) result);
				}
		        
			} finally {
				interaction.close();
				if (localConnection) {
					conn.close();
				}
				// Recorded even when execute throws, since this runs in the finally block.
				this.invokedInteractionSpec = is;
			}
		}
	}

	/**
	 * Method to initialize binding info
	 */
	protected void initializeBinding() throws ResourceException {

		ConnectionFactory cf = null;
		ECIManagedConnectionFactory mcf = new ECIManagedConnectionFactory();
		
		try {
		 	mcf.setConnectionURL("connectionurl");
			mcf.setPassword("password");
			mcf.setServerName("servername");
			mcf.setUserName("username");
		} catch (Exception e) {
			throw new ResourceException(e.getMessage());
		}
		
		cf = (ConnectionFactory) mcf
				.createConnectionFactory();
		setConnectionFactory(cf);
		// Default spec used by invoke whenever no connection spec has been set.
		typeLevelConnectionSpec = new ECIConnectionSpec();
	}

	/**
	 * Constructor for Ec03Impl.
	 * @throws ResourceException the resource exception
	 */
	public Ec03Impl() throws ResourceException {
		

		initializeBinding();
	}

	/**
	 * Method getTypeLevelConnectionSpec.
	 */
	private ConnectionSpec getTypeLevelConnectionSpec() {
		
		return typeLevelConnectionSpec;
	}

}
