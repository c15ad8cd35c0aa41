/*
 * Discovers the web listener settings of an Oracle application server instance when constructed,
 * using the oracle.home and oracle.oc4j.component.name system properties. The constructor rejects
 * a missing property with a RuntimeException, then reads the DCM configuration tree for the http
 * and https virtual host ports, host names and the session cookie domain, and afterwards asks OPMN
 * for the process id stored as the JVM id. Discovery overwrites a field default only when it finds
 * a match, and DCM or OPMN failures surface as RuntimeExceptions from the constructor. The getters
 * return the stored values, and updateOHSPorts changes nothing.
 */
package psft.pt8.wsconfig;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import oracle.ias.opmn.optic.OpmnHostPort;
import oracle.ias.opmn.optic.OpmnProcess;
import oracle.ias.opmn.optic.OpmnQuery;
import oracle.ias.opmn.optic.OpticBadConnectException;
import oracle.ias.opmn.optic.OpticBadRequestException;
import oracle.ias.opmn.optic.OpticBadResponseException;
import oracle.ias.sysmgmt.EntryPoint;
import oracle.ias.sysmgmt.TargetInfo;
import oracle.ias.sysmgmt.TargetInfoFactory;
import oracle.ias.sysmgmt.credentials.CredentialWallet;
import oracle.ias.sysmgmt.exception.EntityNotFoundException;
import oracle.ias.sysmgmt.exception.MissingAttributeException;
import oracle.ias.sysmgmt.exception.NoChildExistsException;
import oracle.ias.sysmgmt.exception.SysMgmtException;
import oracle.ias.sysmgmt.smiapi.AttributeMultiValue;
import oracle.ias.sysmgmt.smiapi.AttributeSingleValue;
import oracle.ias.sysmgmt.smiapi.AttributeValue;
import oracle.ias.sysmgmt.smiapi.CompositeKey;
import oracle.ias.sysmgmt.smiapi.LinkIterator;
import oracle.ias.sysmgmt.smiapi.SMIEntity;
import oracle.ias.sysmgmt.smiapi.SMISession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleWebServerConfig implements WebServerConfig {

    /**
     * Defaults the getters return when discovery finds no matching virtual host, application or
     * process.
     */
    private int httpPort = 80;
    private String httpHostName = "localhost";
    private String httpHostAddress = "127.0.0.1";
    private boolean httpEnabled = true;
    private int sslPort = 443;
    private String sslHostName = "localhost";
    private String sslHostAddress = "127.0.0.1";
    private boolean sslEnabled = false;
    /**
     * domainName, sessionCookieName and maxInactiveInterval are assigned only here, so their
     * getters always return these values.
     */
    private String domainName = "Not Available";
    private String jvmId = "Not Available";
    private String sessionCookieName = "JSESSIONID";
    private String sessionCookieDomain = "";
    private int maxInactiveInterval = 300;
    /**
     * Both are set by the constructor before discovery runs; the DCM session and the OPMN query
     * use oracleHome, and both lookups match against componentName.
     */
    private String oracleHome = null;
    private String componentName = null;

    private static final String ORACLE_HOME = "oracle.home"; 
    private static final String OC4J_COMPONENT_NAME = "OC4J";   
    private static final String SMI_ENT_APACHEMAINSERVER = "ApacheMainServer";
    private static final String SMI_ENT_IFMODULEOC4J = "IfModuleOC4J";
    private static final String SMI_ENT_LISTEN = "Listen";
    private static final String SMI_ENT_APACHEVIRHOST = "ApacheVirtualHost";
    private static final String SMI_ENT_IFDEFINE = "IfDefine";
    
    private static final String SMI_ENT_WEBSITE = "web-site";
    private static final String SMI_ENT_APPLICATION = "application";
    private static final String SMI_ENT_WEBMODULE = "WebModule";
    private static final String SMI_ENT_ORIONWEBAPP = "orion-web-app";
    private static final String SMI_ENT_SESSTRACKING = "session-tracking";  

    private static final String SMI_ATTR_APPNAME = "applicationName";
    private static final String SMI_ATTR_INSTANCEID = "OC4J_INSTANCE_ID";
    private static final String SMI_ATTR_WEBMODNAME = "webModuleName";
    private static final String SMI_ATTR_COOKIEDOMAIN = "cookie-domain";
    
    private static final String SMI_ATTR_LOCATION = "Location";
    private static final String SMI_ATTR_SERVERROOT = "ServerRoot";
    private static final String SMI_ATTR_OC4JMOUNT = "Oc4jMount";
    private static final String SMI_ATTR_SSLWALLET = "SSLWallet";
    private static final String SMI_ATTR_SSLENGINE = "SSLEngine";
    private static final String SMI_ATTR_ERRORLOG = "ErrorLog";
    private static final String SMI_ATTR_ACCESSLOG = "TransferLog";
    private static final String SMI_ATTR_PROTOCOL = "protocol";    
    private static final String SMI_ATTR_HOST = "host";
    private static final String SMI_ATTR_PORT = "port";
    private static final String SMI_ATTR_VHPORT = "VHPort";
    private static final String SMI_ATTR_SERVERNAME = "ServerName";
    private static final String SMI_ATTR_SECURE = "secure";
    private static final String SMI_ATTR_NAME = "Name";
    private static final String HTTP_PROTOCOL = "http";
    private static final String HTTPS_PROTOCOL = "https";
    
    private static final String WALLET = "wallet";
    private static final String APACHE_CONFIG_DIR = "conf";
    private static final String MOD_OC4J_FILE = "mod_oc4j.conf";

    public OracleWebServerConfig() {
    	Properties sysProps = System.getProperties();        
        String serverName = sysProps.getProperty(ORACLE_HOME);        
        if(null == serverName){ 
            log.info("oracle.home is not set");
            throw new RuntimeException("oracle.home is not set");
        }else{
            log.info("oracle.home : " + serverName);
            this.oracleHome = serverName;
        }
        // This local shadows the field until it is copied below, and that copy must happen before
        // discovery reads the field.
        String componentName = sysProps.getProperty("oracle.oc4j.component.name");
        log.info("Component Name : " + componentName);
        
        if (null == componentName)
        {
          log.info("oc4j.component.name is not set");
          throw new RuntimeException("oc4j.component.name is not set");
        }
        this.componentName = componentName;
    	// Runs last so both required fields are set; an exception from discovery leaves the object
    	// unconstructed.
    	discoverWebServerConfig();
    }

    /* (non-Javadoc)
     * @see psft.pt8.wsconfig.WebServerConfig#getHttpPort()
     */
    public int getHttpPort() {
        return httpPort;
    }

    /* (non-Javadoc)
     * @see psft.pt8.wsconfig.WebServerConfig#getHttpHostName()
     */
    public String getHttpHostName() {
        return httpHostName;
    }

    /* (non-Javadoc)
     * @see psft.pt8.wsconfig.WebServerConfig#getHttpHostAddress()
     */
    public String getHttpHostAddress() {
        return httpHostAddress;
    }

    /* (non-Javadoc)
     * @see psft.pt8.wsconfig.WebServerConfig#getHttpEnabled()
     */
    public boolean getHttpEnabled() {
        return httpEnabled;
    }

    /* (non-Javadoc)
     * @see psft.pt8.wsconfig.WebServerConfig#getSslPort()
     */
    public int getSslPort() {
        return sslPort;
    }

    /* (non-Javadoc)
     * @see psft.pt8.wsconfig.WebServerConfig#getSslHostName()
     */
    public String getSslHostName() {
        return sslHostName;
    }

    /* (non-Javadoc)
     * @see psft.pt8.wsconfig.WebServerConfig#getSslHostAddress()
     */
    public String getSslHostAddress() {
        return sslHostAddress;
    }

    /* (non-Javadoc)
     * @see psft.pt8.wsconfig.WebServerConfig#getSslEnabled()
     */
    public boolean getSslEnabled() {
        return sslEnabled;
    }

    /* (non-Javadoc)
     * @see psft.pt8.wsconfig.WebServerConfig#getDomainName()
     */
    public String getDomainName() {
        return domainName;
    }

    /* (non-Javadoc)
     * @see psft.pt8.wsconfig.WebServerConfig#getJvmId()
     */
    public String getJvmId() {
        return jvmId;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public String getSessionCookieDomain() {
        return sessionCookieDomain;
    }

    public String getSessionCookieName() {
        return sessionCookieName;
    }

    /**
     * Port updates on the Oracle HTTP server are not performed; this is a no-op.
     */
    public void updateOHSPorts(int newHttpPort, int newSslPort) {	
       }

    private void discoverWebServerConfig(){
    	// DCM is read first and OPMN second; a return inside the DCM method ends only that method,
    	// so the OPMN lookup still runs.
    	getOC4JPortInformationFromDCM();
       	getOC4JPortInformationFromOPMN();
       }

    /**
     * This method is to get the OC4J port information from Oracle Application
     * Server Dynamic Configuration Manager Interface (DCM)
     */
    private void getOC4JPortInformationFromDCM(){
    	SMISession smiSession = getSMISession();
		SMIEntity rootEntity;
		try {
			rootEntity = smiSession.getRootEntity();
		
					// Walks the IfModuleOC4J blocks of the main Apache server configuration.
					SMIEntity apacheServerEntity = rootEntity.getEntity(SMI_ENT_APACHEMAINSERVER);
					LinkIterator oc4jIter = apacheServerEntity.getChildren(SMI_ENT_IFMODULEOC4J);
					while (oc4jIter.hasMore()) {
						SMIEntity oc4jEntity = oc4jIter.next().getEntity();
						String serverRoot = oc4jEntity.getValueAsString(SMI_ATTR_SERVERROOT);
						String curLocation = oc4jEntity.getValueAsString(SMI_ATTR_LOCATION);
						int serverRootLength = serverRoot.length();
						// Drops the first and last character of ServerRoot, so a 10-character
						// value keeps characters 1 through 8; a value shorter than 2 characters
						// makes substring throw.
						serverRoot = serverRoot.substring(1, serverRootLength - 1);
						
						// Only the block whose Location equals ServerRoot/conf/mod_oc4j.conf,
						// joined with the platform separator, is examined further.
						String locationValue = new StringBuffer().append(serverRoot).append(File.separator).append(APACHE_CONFIG_DIR).append(File.separator).append(MOD_OC4J_FILE).toString();
						
						if (curLocation.equals(locationValue)) {	
							
							//ApacheVirtualHost
							LinkIterator vhIter = oc4jEntity.getChildren(SMI_ENT_APACHEVIRHOST);

							// The key Name=SSL selects the IfDefine child that marks a virtual
							// host as https.
							CompositeKey ckey = new CompositeKey();
							ckey.addAttribute(SMI_ATTR_NAME, "SSL");
							
							while (vhIter.hasMore()) {
								SMIEntity vhEntity = vhIter.next().getEntity();

								//Start Find VirtualHost entities for mod_oc4j 
								try {
									// A MissingAttributeException while reading this host's
									// attributes, other than SSLEngine, is caught at the end of
									// this try and the host is skipped; a single-valued mount is
									// passed over as well.
									AttributeValue mountPt = vhEntity.getValue(SMI_ATTR_OC4JMOUNT);
									if (mountPt.isMultiValue()) {
										AttributeMultiValue mountPtValues = (AttributeMultiValue) mountPt;
										AttributeSingleValue mountPtValue = mountPtValues.getValueAt(0);
										String mountPtValueStr = mountPtValue.valueAsString();										
										int index = mountPtValueStr.indexOf(' ');
										String mountPtComp = mountPtValueStr.substring(index + 1);				
										
										if (mountPtComp.equals(componentName)) {
											
											String vhPortStr = vhEntity.getValueAsString(SMI_ATTR_VHPORT);
											// A VHPort that is not an integer throws
											// NumberFormatException, which none of the catches
											// here handle.
											int vhPort = Integer.parseInt(vhPortStr);
											log.info("*** Found VH Port : " + vhPort);
											String serverName = vhEntity.getValueAsString(SMI_ATTR_SERVERNAME);
											try {											
												// If the IfDefine Name=SSL child exists the host is
												// taken as https; otherwise getChild throws
												// EntityNotFoundException and the host is taken as
												// http. A later matching host of the same kind
												// overwrites an earlier one.
												SMIEntity sslEntity = vhEntity.getChild(SMI_ENT_IFDEFINE, ckey);
												log.info("IfDefine entity found, VH corresponds to https");
												sslPort = vhPort;
												sslHostName = serverName;
												sslHostAddress = getHostIpAddress(sslHostName);
												try {
													String sslEngine = sslEntity.getValueAsString(SMI_ATTR_SSLENGINE);
													log.info("SSLEngine value : " + sslEngine);													
													// sslEnabled becomes true only for the exact value
													// on; if SSLEngine is missing it keeps its previous
													// value, though port, name and address are already
													// set.
													sslEnabled = sslEngine.equals("on");
												}
												catch(MissingAttributeException mae){
												}
											} 
											catch (EntityNotFoundException e) {								
												log.warn("IfDefine entity missing, VH corresponds to http");
												httpPort = vhPort;
												httpHostName = serverName;
												httpHostAddress = getHostIpAddress(httpHostName);										
											}									
										}
									}
								} catch (MissingAttributeException e) {/* ignore */}
							}
						}
					}
		
					// Looks for the application whose OC4J_INSTANCE_ID equals the component name,
					// then its web module named PORTAL, to read the cookie-domain of its
					// session-tracking section.
					LinkIterator linkIter = rootEntity.getChildren(SMI_ENT_APPLICATION);			
					while (linkIter.hasMore()) {
						SMIEntity appEntity = linkIter.next().getEntity();						
						String compName = appEntity.getValueAsString(SMI_ATTR_INSTANCEID);						
						if( compName.equals(componentName)){
			            	log.info("Found matching Application Entity");
			            	
			            	LinkIterator wmlinkIter = appEntity.getChildren(SMI_ENT_WEBMODULE);
			            	while(wmlinkIter.hasMore()){
			            	SMIEntity wmEntity = wmlinkIter.next().getEntity();
			            	String wmName = wmEntity.getValueAsString(SMI_ATTR_WEBMODNAME);
			            	if( wmName.equals("PORTAL")){
			            		SMIEntity owaEntity = wmEntity.getEntity(SMI_ENT_ORIONWEBAPP);
			            		SMIEntity stEntity = null;
			            		try {
			            			stEntity = owaEntity.getEntity(SMI_ENT_SESSTRACKING);				            		
			            			sessionCookieDomain = stEntity.getValueAsString(SMI_ATTR_COOKIEDOMAIN);
			            			// Returns at the first cookie domain found, so later
			            			// applications and modules are not scanned.
			            			return;
			            		}
			            		catch(NoChildExistsException ncee){
			            		    // session-tracking section not available
			            		}
			            	    }
			            	}
			            }
					}			
		} catch (SysMgmtException smex) {
			log.error("Error getting SMIEntity from DCM : " + smex.getMessage(), smex);			
			// Wraps the DCM failure so it leaves the constructor as an unchecked exception.
			throw new RuntimeException("Error getting SMIEntity from DCM", smex);
		} 
    }
    
    
    /**
     * Utility method to prepare the SMISession from DCM.
     * 
     * @return the DCM configuration session
     */
    private SMISession getSMISession(){
    	SMISession smiSession = null;
    	try {			
			CredentialWallet wallet = null;
			TargetInfo[] allTargets = null;
			Properties  prop = null;
			// Builds a single target from the Oracle home, initializes EntryPoint with it before
			// getInstance asks for that target, and opens the configuration with the credential
			// wallet named wallet and the US locale.
			wallet = new CredentialWallet(WALLET);
			allTargets = new TargetInfo[1];
			prop = new Properties();
			prop.put("oracle_home", oracleHome);
			TargetInfo aTargetInfo = TargetInfoFactory.createTargetInfo(prop);
			allTargets[0] = aTargetInfo;
			EntryPoint.init(allTargets);
			EntryPoint entryPoint = EntryPoint.getInstance(aTargetInfo);
			smiSession = entryPoint.getConfiguration(wallet, Locale.US);						
		} 
    	catch (SysMgmtException smex) {
			log.error("Error getting SMISession " + smex.getMessage(), smex);			
			throw new RuntimeException("Error getting SMISession", smex);
		} 
		return smiSession;
    }
    
    /**
     * This method is to get the OC4J information from
     * Oracle Process Manager and Notification (OPMN)server. Discovers
     * the jvmId from OPMN.
     */
    private void getOC4JPortInformationFromOPMN(){
    	OpmnQuery oq = getOpmnQuery();
    	List procList = getOpmnProcessList(oq);
		// Takes the first process whose component is OC4J and whose process type equals the
		// component name and stores its pid as the JVM id; with no match jvmId stays Not
		// Available.
		for (int i = 0; i < procList.size(); i++) {
			OpmnProcess p = (OpmnProcess) procList.get(i);
			if (OC4J_COMPONENT_NAME.equals(p.getIasComponentName()) &&
					p.getProcessTypeName().equals(componentName)){
				jvmId = p.getPid();
				break;
			}
		}
    }

    /**
     * utility method to prepare OpmnQuery 
     * 
     * @return a query against the local OPMN
     */
    private OpmnQuery getOpmnQuery(){
    	OpmnHostPort type = OpmnHostPort.LOCAL;
    	OpmnQuery oq = new OpmnQuery(null, 0, type, oracleHome, true);
    	return oq;
    }

    /**
     * Utility method to get the OpmnProcess List from OPMN using the dmsQuery
     * 
     * @param oq OpmnQuery instance
     * @return the list of OpmnProcess objects
     */
    private List getOpmnProcessList(OpmnQuery oq){
    	try {
			// Asks for processes of this instance only.
			String query = OpmnQuery.buildDmsQuery("local", null, null);
	    	return oq.getProc(query);
		} catch (OpticBadConnectException obce) {
			log.error("Error getting OPMN ProcessList from OPMN : " + obce.getMessage(), obce);			
			throw new RuntimeException("Error getting OPMN ProcessList from OPMN", obce);
		} catch (OpticBadRequestException obre) {
			log.error("Error getting OPMN ProcessList from OPMN : " + obre.getMessage(), obre);			
			throw new RuntimeException("Error getting OPMN ProcessList from OPMN", obre);
		} catch (OpticBadResponseException obrse) {
			log.error("Error getting OPMN ProcessList from OPMN : " + obrse.getMessage(), obrse);			
			throw new RuntimeException("Error getting OPMN ProcessList from OPMN", obrse);
		}
    }

    /**
     *  Utility method to get Ip address using the host name.
     * @param hostName
     * @return the host address
     */
    private String getHostIpAddress(String hostName){
    	String hostAddr = "";
    	try {
			if ((hostName == null) || (hostName.equals("")) || (hostName.equals("*")))
				hostAddr = (InetAddress.getLocalHost()).getHostAddress();
			else
				hostAddr = (InetAddress.getByName(hostName)).getHostAddress();
    	} 
    	catch (UnknownHostException uhe) {
    		log.error("Local Host is unknown..." + uhe.getMessage(), uhe);			
    		hostAddr = "127.0.0.1"; //default value
    	}
    	return hostAddr;
    }

    /**
     * Utility method to get the canonical Host Name using the host name
     * @param hostName
     * @return the canonical host name
     */
    private String getHostName(String hostName){
    	String retHostName = "";
    	try {
    		// Uses the same host rules as getHostIpAddress but returns the canonical name, falling
    		// back to localhost and writing the failure to standard error instead of the log.
    		if ((hostName == null) || (hostName.equals("")) || (hostName.equals("*")))
    			retHostName = (InetAddress.getLocalHost()).getCanonicalHostName();
    		else
    			retHostName = (InetAddress.getByName(hostName)).getCanonicalHostName();
    	} 
    	catch (UnknownHostException uhe) {
    		System.err.println("Local Host is unknown..." + uhe);			
    		retHostName = "localhost"; //default value
    	}
    	return retHostName;
    }

    /**
     * Logs the discovered configuration.
     */
    public static void main(String [] args){
        // Construction runs the whole discovery, so both system properties must be set or this
        // throws before anything is logged.
        OracleWebServerConfig wsConfig = new OracleWebServerConfig();
        // Reads the private fields directly, which main can do as a member of the class.
        log.info("HTTTP Port : " + wsConfig.httpPort);
        log.info("HTTTP Host Name : " + wsConfig.httpHostName);
        log.info("HTTTP Host Address : " + wsConfig.httpHostAddress);
        log.info("HTTTPS Port : " + wsConfig.sslPort);
        log.info("HTTTPS Host Name : " + wsConfig.sslHostName);
        log.info("HTTTPS Host Address : " + wsConfig.sslHostAddress);        
        log.info("SSLEnabled : " + wsConfig.sslEnabled);
        log.info("JVM Id : " + wsConfig.jvmId);
        log.info("Session Cookie Domain : " + wsConfig.sessionCookieDomain);
    }


	/**
	 * Static, so it is initialized when the class loads, before the constructor or main use it,
	 * even though it is declared last.
	 */
	private static Log log = LogFactory.getLog(OracleWebServerConfig.class);
}
