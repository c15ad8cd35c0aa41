package psft.pt8.jb;

import bea.jolt.ApplicationException;
import bea.jolt.JoltException;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import psft.pt8.net.ExternalConnectInfo;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetSession;
import psft.pt8.net.NetUtils;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PSProperties;

/**
 * Wraps one NetSession. A successful connect replaces it and disconnect ends it.
 */
public class PPMSession implements Serializable
{
	
		
	
	private NetSession m_session = null;			// current session
	private PSProperties m_properties = new PSProperties();	
	/**
	 * Only the exception paths of connectWithBlob set this; success and validation failures return
	 * a new PPMResult without storing it.
	 */
	private PPMResult m_result = null;					// most recent result
	private String m_serverURL = null;				// server URL of the last connect
	
	// instrumentation
	private transient IPSPerf m_perf = null;
	private transient PIAPerfEnv m_perfenv = null;
	
	private static final String DEFAULT_LANGUAGE_CODE = "en_US";
	
	/**
	 * Session constructor
	 */ 
	public PPMSession( IPSPerf perf, PIAPerfEnv perfenv, PSProperties properties)
	{
		m_perf = perf;
		m_perfenv = perfenv;
		m_properties = properties;
	}
	
	public NetSession getSession() { return m_session; }
	public void setSession(NetSession session) { m_session = session; }


	/**
	 * connect() - establishes the connection,
	 *		i.e., login to the database.
	 */
	public PPMResult connect(String strAppServer, String strOprId, String strOprPswd)
	{
		// No blob and a null locale, so the login uses "en_US".
		return connectWithBlob(strAppServer, strOprId, strOprPswd,
                               (byte[]) null,  (String)null);
	}

	/**
	 * connect() - establishes the connection,
	 *		i.e., login to the database, using the given locale.
	 */
	public PPMResult connect(String strAppServer, String strOprId, String strOprPswd,
        String newLocale)
	{
		return connectWithBlob(strAppServer, strOprId, strOprPswd,
									(byte[]) null, newLocale);
	}



	/**
	 * overloaded connect() - that receive tuxedo connect info blob.
	 *
	 * @param   appServer server url
	 * @param   oprId operator id
	 * @param   oprPswd operator password
	 * @param   blob tuxedo connect blob
	 * @return  PPMResult connect result
	 */
	public PPMResult connectWithBlob(String appServer,
									 String oprId,
									 String oprPswd,
									 byte[] blob)
	{
		return connectWithBlob(appServer, oprId, oprPswd, blob,null);
	}


	/**
	 * connect() - that receive tuxedo connect info blob and languagecode.
	 * Pass null as language code for the default English.
	 * @param   appServer server url
	 * @param   oprId operator id
	 * @param   oprPswd operator password
	 * @param   blob tuxedo connect blob
     * @param   languageCode language code of the requested locale
	 * @return  PPMResult connect result
	*/
    public PPMResult connectWithBlob(String appServer,
                                     String oprId,
                                     String oprPswd,
                                     byte[] blob, String languageCode)
	{
		// Convert languageCode to default if languageCode is null or a 0 length string
        if (languageCode == null || languageCode.length() == 0) {
            languageCode = DEFAULT_LANGUAGE_CODE;
        }
        
		// Get blob from byte array if one is present
		ExternalConnectInfo eci = null;
		if(blob != null) {
			// The array is wrapped, not copied, and getTuxedoConnectInfo hands back the same
			// reference.
			eci = new BlobImplementer(blob);
		}

		// Resolve operator information from the properties if not given
		if (oprId == null || oprId.length() == 0)
			oprId = PSProperties.getStringParamValue("logon_id", "");
		if (oprPswd == null || oprPswd.length() == 0)
			oprPswd = PSProperties.getStringParamValue("logon_password", "");

		// Do we have operator id ?
		if(oprId.length() == 0 ) {
			// No sufficient connection information. Operator Id is necessary.
			return new PPMResult("No operator Id supplied");
		}

		// Get servername and port from input parameters or properties
		String appPort = "";
		// server_name and server_port are read only when no server is passed in. A supplied server
		// keeps appPort at "".
		if (appServer == null || appServer.length() == 0) {

			appPort = PSProperties.getStringParamValue("server_port", "");
			appServer = PSProperties.getStringParamValue("server_name", "");

		} 

		// We need a server name and a port number...
		String realAppServer = "";

		// Backup plan - we have no port number.
		if(appPort.length() == 0) {
			realAppServer = appServer;
		}

		// When the server name is still empty, a non-empty server_url property is used as given;
		// otherwise the URL is built from name and port.
		if(appServer.length() == 0) {
			// No server specified - use serverURL

			String propServerURL = PSProperties.getStringParamValue("server_url", "");

			if(propServerURL.length() != 0) {
				realAppServer = propServerURL;
			} else {
				realAppServer = NetSession.getServerURL(appServer, appPort);
			}
		} else {
			// We have server Name and port number
			realAppServer = NetSession.getServerURL(appServer, appPort);
		}

		// So now we've got the app server through some means, time to do the login
		LoginInfo li = new LoginInfo(realAppServer, oprId, oprPswd, null, true, languageCode);
        // Recorded before the login attempt, so it holds the URL even when the login fails.
        m_serverURL = realAppServer;

		try {
			String sHost = "";
			try {
				// If the local host name cannot be resolved, the login goes ahead with an empty
				// host name rather than failing.
				sHost =  java.net.InetAddress.getLocalHost().getHostName();
			} catch (java.net.UnknownHostException e) {
				sHost = "";
			}
			// If the constructor throws, m_session keeps whatever it held before.
			m_session = new NetSession(li, eci, sHost, m_perf, m_perfenv);
		} catch (ApplicationException x) {
			// The static timeout message takes priority over the exception text. It is cleared
			// afterwards so it is reported only once.
			if (NetUtils.authorizedTimeOutMsg != null) {
				m_result = new PPMResult(NetUtils.authorizedTimeOutMsg);
			} else {
				m_result = new PPMResult(x.toString());
			}

			// reset authorisation Time Out message
			NetUtils.authorizedTimeOutMsg = null;

			return m_result;
		} catch(JoltException e) {
			if(e.getErrno() == 8) {
				// LOGON_FAILED in Jolt.h
				m_result = new PPMResult("LOGON_FAILED");
			} else if (e.getErrno() == 100) {
				// For errno 100 the exception text follows "DOWN" with no separator.
				m_result = new PPMResult("DOWN" + e.toString());
			} else {
				m_result = new PPMResult(e.toString());
			}
			return m_result;
		} catch(Exception x) {
			// connectWithBlob never throws; every failure comes back as a PPMResult carrying the
			// exception text.
			m_result = new PPMResult(x.toString());
			return m_result;
		}


		// ### Failure cases
		if(m_session == null) {
			// Unexplained NetSession initiation failure
			return new PPMResult("Unexplained NetSession initiation failure");
		}

		// Apparent success
		return new PPMResult();
	}





	/**
	 * disconnect() - the corresponding operation to connect(), causes the connection
	 *		to the database to be closed.
	 */
	public PPMResult disconnect()
	{
		// Safe to call repeatedly. It always returns a success result and leaves getSession()
		// null.
		if (m_session != null) {
			m_session.endSession();
		}
		m_session = null;

		return new PPMResult();
	}
	
	/**
	 * Supplies a fixed connect blob for every login, whatever LoginInfo is passed.
	 */
	public static class BlobImplementer implements ExternalConnectInfo {
		byte[] blob;
		
		public BlobImplementer(byte[] blob) {
			super();
			this.blob = blob;
		}
		public byte[] getTuxedoConnectInfo(LoginInfo associatedInfo) {
			return blob;
		}
	};
}
