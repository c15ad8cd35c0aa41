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

/**
 * Calls a CICS program through the ECI connector using the Common Client Interface. A Connection
 * set from outside is reused across calls; otherwise each call opens and closes its own.
 */
public class CustomerImpl implements Customer {

	private ConnectionSpec typeLevelConnectionSpec;
	private InteractionSpec invokedInteractionSpec;
	private InteractionSpec interactionSpec;
	private ConnectionSpec connectionSpec;
	private Connection connection;
	private ConnectionFactory connectionFactory;

	@Override
	public CustomerInfo getCustomer(CustomerInfo arg) throws ResourceException {
		// prepare interaction
		ConnectionSpec cs = this.getConnectionSpec();
		// Held in a local so a default spec built below is never stored in the field.
		InteractionSpec interactionSpec = this.interactionSpec;
		try {
			// Falls back to the ECIConnectionSpec created in initializeBinding when none was set.
			if (cs == null)
				cs = getTypeLevelConnectionSpec();
			// Without a set spec, a fresh ECI spec naming the taderc99 program is built on every
			// call.
			if (interactionSpec == null) {
				interactionSpec = new ECIInteractionSpec();
				((ECIInteractionSpec) interactionSpec).setFunctionName("taderc99");
			}
		} catch (Exception e) {
			// Only the message is kept; the original exception and its stack trace are dropped.
			throw new ResourceException(e.getMessage());
		}
		// The result goes into a new record, so the caller's argument is passed only as the input
		// record.
		CustomerInfo output = new CustomerInfo();
		// If no connection can be obtained, nothing is executed and the empty record is returned
		// without error.
		invoke(cs, interactionSpec, arg, output);
		return output;
	}

	/**
	 * This method returns the ConnectionFactory object of this instance
	 *
	 * @return ConnectionFactory object of this instance
	 */

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	/**
	 * This method sets the ConnectionFactory object of this instance
	 *
	 * @param newConnectionFactory Connection factory object to be set.
	 */

	public void setConnectionFactory(ConnectionFactory newConnectionFactory) {
		this.connectionFactory = newConnectionFactory;
		// Drops any held connection so the next call opens one from the new factory.
		this.connection = null;
		return;
	}

	/**
	 * This method returns an instance of Connection if a Connection has been set.
	 *
	 * @return Connection object of this instance
	 */
	public Connection getConnection() {
		return this.connection;
	}

	/**
	 * This method sets the Connection object of this instance. This would be
	 * necessary only if the user wants to use a Connection across several
	 * interactions.
	 *
	 * @param newConnection Connection object to be set.
	 */

	public void setConnection(Connection newConnection) {
		// A connection set here is never closed by invoke; the caller owns it. Setting a factory
		// clears it.
		this.connection = newConnection;
	}

	/**
	 * This method returns the ConnectionSpec object of this instance
	 *
	 * @return ConnectionSpec object of this instance
	 */

	public ConnectionSpec getConnectionSpec() {
		return this.connectionSpec;
	}

	/**
	 * This method sets the ConnectionSpec object of this instance
	 * 
	 * @param newConnectionSpec ConnectionSpec object to be set
	 */

	public void setConnectionSpec(ConnectionSpec newConnectionSpec) {
		this.connectionSpec = newConnectionSpec;
	}

	/**
	 * This method returns the InteractionSpec of this instance. Once an
	 * interaction has been invoked, the InteractionSpec last used for it is
	 * returned; otherwise the InteractionSpec that has been set is returned.
	 *
	 * @return InteractionSpec object set.
	 */

	public InteractionSpec getInteractionSpec() {
		return (this.invokedInteractionSpec != null) ? this.invokedInteractionSpec : this.interactionSpec;
	}

	/**
	 * This method sets the InteractionSpec object of this instance
	 *
	 * @param newInteractionSpec InteractionSpec object to be set.
	 */

	public void setInteractionSpec(InteractionSpec newInteractionSpec) {
		this.interactionSpec = newInteractionSpec;
	}

	/**
	 * This method executes the instance's interaction using the specified input
	 * arguments, interaction specification and connection specification, returning
	 * the output arguments.
	 * <p>
	 * Data from the input record is supplied as input to the interaction. Data from
	 * the interaction output is placed within the java beans output record. This
	 * information may be retrieved by calling the java beans getter methods on the
	 * output record.
	 *
	 * @param cs        ConnectionSpec object associated with this interaction
	 * @param is        InteractionSpec object associated with this interaction
	 * @param arg       Input arguments for the interaction
	 * @param output    Output arguments for the interaction
	 * @exception       ResourceException
	 */

	protected void invoke(final ConnectionSpec cs, final InteractionSpec is, final Record arg, Record output)
			throws ResourceException {
		Connection conn = this.getConnection();
		ConnectionFactory cf = this.getConnectionFactory();
		// Only a connection opened inside this call is closed after it.
		boolean localConnection = (conn == null) ? true : false;
		// first get a Connection for this interaction
		if (localConnection && cf != null) {
			if (cs != null) {
				conn = cf.getConnection(cs);
			} else {
				conn = cf.getConnection();
			}
		}
		if (conn != null) {
			// snap up an Interaction
			Interaction interaction = conn.createInteraction();
			try {
				// execute
				boolean executeInOut = true;
				// The three-argument execute is used when no factory or metadata is available.
				if (cf != null) {
					ResourceAdapterMetaData raMD = cf.getMetaData();
					if (raMD != null) {
						executeInOut = raMD.supportsExecuteWithInputAndOutputRecord();
					}
				}
				if (executeInOut) {
					// call contract method for binding bean
					interaction.execute(is, arg, output);
				} else {
					copyRecord(interaction.execute(is, arg), output);
				}
			} finally {
				// Runs even when execute throws, so the interaction and any locally opened
				// connection are released.
				interaction.close();
				if (localConnection) {
					conn.close();
				}
				// Recorded even when execution failed, so getInteractionSpec reports the last
				// attempted spec.
				this.invokedInteractionSpec = is;
			}
		}
		return;
	}

	/**
	 * This method sets up the ConnectionFactory and the type level ConnectionSpec.
	 * This method is called automatically during instance creation.
	 * <p>
	 * The ConnectionSpec for the type level is used to connect to the connection
	 * factory. The type level ConnectionSpec in this case is based on
	 * ECIConnectionSpec.
	 */
	protected void initializeBinding() throws ResourceException {
		ConnectionFactory cf = null;
		// Connection settings are fixed here; each instance builds its own factory.
		com.ibm.connector2.cics.ECIManagedConnectionFactory mcf = new ECIManagedConnectionFactory();
		try {
			mcf.setConnectionURL("connectionurl");
			mcf.setPassword("password");
			mcf.setServerName("server");
			mcf.setUserName("username");
		} catch (Exception e) {
			throw new ResourceException(e.getMessage());
		}
		// Goes through setConnectionFactory so the connection field starts cleared.
		cf = (ConnectionFactory) mcf.createConnectionFactory();
		setConnectionFactory(cf);
		// An ECIConnectionSpec with no settings of its own.
		this.typeLevelConnectionSpec = new ECIConnectionSpec();
	}

	/**
	 * This is the default constructor for the Bean class
	 * <p>
	 * This creates an instance of the connectionFactory and ConnectionSpec.
	 *
	 * @exception ResourceException
	 */
	public CustomerImpl() throws ResourceException {
		super();
		// Runs in the constructor, so a failing factory setup makes construction throw.
		initializeBinding();
	}

	private ConnectionSpec getTypeLevelConnectionSpec() {
		return this.typeLevelConnectionSpec;
	}

	private static void copyRecord(Record from, Record to) throws ResourceException {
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
