package psft.pt8.wsconfig;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import oracle.ias.sysmgmt.EntryPoint;
import oracle.ias.sysmgmt.TargetInfo;
import oracle.ias.sysmgmt.TargetInfoFactory;
import oracle.ias.sysmgmt.credentials.CredentialWallet;
import oracle.ias.sysmgmt.exception.EntityAlreadyExistsException;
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
import oracle.ias.sysmgmt.status.Status;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used for configuring OC4J component defined to run a Java
 * application.
 */

public class OracleOC4JComponentConfig {

    private String oracleHome = null;
    private String componentName = null;
    private SMISession smiSession = null;

    private static final String ORACLE_HOME = "oracle.home";

    // Oracle Home Specific directory names/paths
    private static final String OC4J_COMPONENT_NAME = "OC4J";
    private static final String SMI_ENT_APACHEMAINSERVER = "ApacheMainServer";
    private static final String SMI_ENT_IFMODULEOC4J = "IfModuleOC4J";
    private static final String SMI_ENT_LISTEN = "Listen";
    private static final String SMI_ENT_LOADMODULE = "LoadModule";
    private static final String SMI_ENT_APACHEVIRHOST = "ApacheVirtualHost";
    private static final String SMI_ENT_IFDEFINE = "IfDefine";
    private static final String SMI_ENT_OPMN = "opmn";

    // SMI entities for OC4J
    private static final String SMI_ENT_PROCESSMANAGER = "process-manager";
    private static final String SMI_ENT_IASINSTANCE = "ias-instance";
    private static final String SMI_ENT_IASCOMPONENT = "ias-component";
    private static final String SMI_ENT_PROCESSTYPE = "process-type";
    private static final String SMI_ENT_ENVIRONMENT = "environment";
    private static final String SMI_ENT_VARIABLE = "variable";
    private static final String SMI_ENT_MODULEDATA = "module-data";
    private static final String SMI_ENT_CATEGORY = "category";
    private static final String SMI_ENT_DATA = "data";
    private static final String SMI_ENT_APPLICATION = "application";
    private static final String SMI_ENT_WEBMODULE = "WebModule";
    private static final String SMI_ENT_WEBSITE = "web-site";
    private static final String SMI_ENT_WEBAPP = "web-app";
    private static final String SMI_ENT_ORIONAPPLICATION = "orion-application";
    private static final String SMI_ENT_LIBRARY = "library";
    private static final String SMI_ENT_ORIONWEBAPP = "orion-web-app";
    private static final String SMI_ENT_WEBAPPCL = "web-app-class-loader";
    private static final String SMI_ENT_SESSTRACKING = "session-tracking";
    private static final String SMI_ENT_ACCESSLOG = "access-log";

    // SMI attributes 
    private static final String SMI_ATTR_ID = "id";
    private static final String SMI_ATTR_VALUE = "value";
    private static final String SMI_ATTR_APPEND = "append";
    private static final String SMI_ATTR_STARTPARAMS = "start-parameters";
    private static final String SMI_ATTR_JAVAOPTIONS = "java-options";
    private static final String SMI_ATTR_APPNAME = "applicationName";
    private static final String SMI_ATTR_INSTANCEID = "OC4J_INSTANCE_ID";
    private static final String SMI_ATTR_WEBMODNAME = "webModuleName";
    private static final String SMI_ATTR_PROTOCOL = "protocol";
    private static final String SMI_ATTR_HOST = "host";
    private static final String SMI_ATTR_PORT = "port";
    private static final String SMI_ATTR_LISTENPORT = "PortNo";
    private static final String SMI_ATTR_TYPE = "Type";
    private static final String SMI_ATTR_VHPORT = "VHPort";
    private static final String SMI_ATTR_IP = "IP";
    private static final String SMI_ATTR_APPLICATION = "application";
    private static final String SMI_ATTR_NAME = "name";
    private static final String SMI_ATTR_ROOT = "root";
    private static final String SMI_ATTR_LOADONSTARTUP = "load-on-startup";
    private static final String SMI_ATTR_SRCHLOCALCLFIRST = "search-local-classes-first";
    private static final String SMI_ATTR_INCLWARMANIFESTCL = "include-war-manifest-class-path";
    private static final String SMI_ATTR_COOKIEDOMAIN = "cookie-domain";
    private static final String SMI_ATTR_LOCATION = "Location";
    private static final String SMI_ATTR_SERVERROOT = "ServerRoot";
    private static final String SMI_ATTR_OC4JMOUNT = "Oc4jMount";
    private static final String SMI_ATTR_SSLWALLET = "SSLWallet";
    private static final String SMI_ATTR_SSLENGINE = "SSLEngine";
    private static final String SMI_ATTR_ERRORLOG = "ErrorLog";
    private static final String SMI_ATTR_ACCESSLOG = "TransferLog";
    private static final String SMI_ATTR_MODULENAME = "ModuleName";
    private static final String SMI_ATTR_PATH = "path";
    private static final String SMI_ATTR_THREADSPERCHILD = "ThreadsPerChild";
    private static final String SMI_ATTR_OC4JCACHESIZE = "Oc4jCacheSize";
    private static final String SMI_ATTR_OC4JMOUNTCOPY = "Oc4jMountCopy";

    // SMI attribute values
    private static final String SMI_VALUE_ON = "on";
    private static final String SMI_VALUE_OFF = "off";

    // Constants
    private static final String WALLET = "wallet";
    private static final String AJP_PROTOCOL = "ajp13";
    private static final String HTTP_PROTOCOL = "http";
    private static final String HTTPS_PROTOCOL = "https";
    private static final String APACHE_CONFIG_DIR = "conf";
    private static final String SSL_WALLET_DIR = "ssl.wlt";
    private static final String MOD_OC4J_FILE = "mod_oc4j.conf";
    private static final String DEF_WEBACCESS_LOGFILE = "default-web-access.log";

    // Number of concurrent threads
    private static final int NUM_CONCURRENT_THREADS = 150;

    private static Log log = LogFactory.getLog(OracleOC4JComponentConfig.class);

    /**
     * This constructs an object for configuring the OC4J component running on
     * Oracle Home The oracleHome parameter specifies the path of the Oracle
     * Home. The componentName parameter specifies the name of the OC4J
     * component configured on the Oracle Home
     *
     * @param oracleHome
     *            the Oracle Home for the OC4J instance
     * @param componentName
     *            the name of the OC4J instance
     */

    OracleOC4JComponentConfig(String oracleHome, String componentName) {
        this.oracleHome = oracleHome;
        this.componentName = componentName;

        log.info("Oracle Home : " + this.oracleHome);
        log.info("Component Name : " + this.componentName);

        // The session is opened in the constructor, so construction fails with a RuntimeException
        // if DCM cannot be reached for this Oracle home. All methods share this one session.
        smiSession = getSMISession();
    }

    /**
     * This method adds the specified system property to the startup java options
     * of the OC4J instance.
     *
     * @param javaOption
     *            the JVM option to be added to the startup java options of the
     *            OC4J component
     */
    void updateStartupJavaOption(String javaOption) {
        log.info("Updating Startup Java Options");

        SMIEntity dataEntity = null;
        CompositeKey ckey = null;

        try {
            SMIEntity oc4jComponent = getOC4JComponentEntity();
            SMIEntity moduleEntity = oc4jComponent
                    .getEntity(SMI_ENT_MODULEDATA);

            // Get the category entity with id as "start-parameters"
            ckey = new CompositeKey();
            ckey.addAttribute(SMI_ATTR_ID, SMI_ATTR_STARTPARAMS);
            SMIEntity categoryEntity = moduleEntity.getChild(SMI_ENT_CATEGORY,
                    ckey);

            // When the start-parameters category is absent, the method returns without any change
            // or error.
            if (categoryEntity != null) {
                // Get the java options sub entity of the category entity
                ckey.addAttribute(SMI_ATTR_ID, SMI_ATTR_JAVAOPTIONS);
                dataEntity = categoryEntity.getChild(SMI_ENT_DATA, ckey);

                // Get the old value of the java options
                String curValue = dataEntity.getValueAsString(SMI_ATTR_VALUE);
                log.info("Old Java Option : " + curValue);

                // The option is appended after a single space, with no check for an existing copy,
                // so calling twice adds it twice. Example: "-Xmx512m" plus "-Dx=1" gives "-Xmx512m
                // -Dx=1".
                curValue = curValue + " " + javaOption;
                log.info("New Java Option : " + curValue);
                dataEntity.setValue(SMI_ATTR_VALUE, curValue);
            }
        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            // Every method wraps SysMgmtException in an unchecked RuntimeException with the
            // original as cause, so callers handle no checked exceptions.
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }
    }

    /**
     * This method enables the WebApp Class loader for the specified application
     * deployed on this OC4J.
     *
     * @param appName
     *            the name of the deployed application
     * @webModName the name of the web module corresponding to the application
     */
    void updateWebAppClassLoader(String appName, String webModName) {
        log.info("Updating WebApp Class Loader");

        SMIEntity oc4jEntity = null;

        try {
            SMIEntity rootEntity = smiSession.getRootEntity();

            // Locate the application entity on this OC4J
            LinkIterator linkIter = rootEntity.getChildren(SMI_ENT_APPLICATION);
            while (linkIter.hasMore()) {
                SMIEntity appEntity = linkIter.next().getEntity();

                // Check application name
                String entAppName = appEntity
                        .getValueAsString(SMI_ATTR_APPNAME);
                // Check component name
                String compName = appEntity.getValueAsString(SMI_ATTR_INSTANCEID);

                // Matching needs both the application name and OC4J_INSTANCE_ID. The same
                // application deployed on other components is not touched.
                if (entAppName.equals(appName)
                        && (compName.equals(componentName))) {
                    log.info("Found matching Application Entity");

                    LinkIterator wmlinkIter = appEntity
                            .getChildren(SMI_ENT_WEBMODULE);
                    while (wmlinkIter.hasMore()) {
                        SMIEntity wmEntity = wmlinkIter.next().getEntity();
                        String wmName = wmEntity
                                .getValueAsString(SMI_ATTR_WEBMODNAME);

                        if (wmName.equals(webModName)) {
                            // Get the orion-web-app child entity
                            SMIEntity owaEntity = wmEntity
                                    .getEntity(SMI_ENT_ORIONWEBAPP);

                            // Check if the web-app-class-loader entity exist
                            SMIEntity wmclEntity = null;
                            try {
                                wmclEntity = owaEntity
                                        .getEntity(SMI_ENT_WEBAPPCL);
                            } catch (NoChildExistsException e) {
                                // Create the web-app-class-loader entity
                                wmclEntity = owaEntity
                                        .createChild(SMI_ENT_WEBAPPCL);
                            }

                            wmclEntity
                                    .setValue(SMI_ATTR_SRCHLOCALCLFIRST, "true");
                            wmclEntity.setValue(SMI_ATTR_INCLWARMANIFESTCL,
                                    "true");

                            // Stops at the first matching web module. If no application or web
                            // module matches, the method returns without any change. Both
                            // class-loader flags are written as the string "true".
                            return;
                        }
                    }
                }
            }
        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }

    }

    /**
     * This method updates the cookie domain property used by the session
     * tracking feature of the OC4J web container
     *
     * @param appName
     *            the name of the deployed application
     * @webModName the name of the web module corresponding to the application
     * @cookieDomain the new cookie domain name
     */
    void updateWebAppCookieDomain(String appName, String webModName,
            String cookieDomain) {

        log.info("Updating WebApp Cookie Domain with name " + cookieDomain);

        // A null or blank domain is ignored before any DCM access, although the log line above
        // still records it.
        if ((cookieDomain == null) || (cookieDomain.trim().equals(""))) {
            return;
        }

        SMIEntity oc4jEntity = null;

        try {
            SMIEntity rootEntity = smiSession.getRootEntity();

            // Locate the application entity on this OC4J
            LinkIterator linkIter = rootEntity.getChildren(SMI_ENT_APPLICATION);
            while (linkIter.hasMore()) {
                SMIEntity appEntity = linkIter.next().getEntity();

                // Check application name
                String entAppName = appEntity
                        .getValueAsString(SMI_ATTR_APPNAME);
                // Check component name
                String compName = appEntity.getValueAsString(SMI_ATTR_INSTANCEID);

                if (entAppName.equals(appName)
                        && (compName.equals(componentName))) {
                    log.info("Found matching Application Entity");

                    LinkIterator wmlinkIter = appEntity
                            .getChildren(SMI_ENT_WEBMODULE);
                    while (wmlinkIter.hasMore()) {
                        SMIEntity wmEntity = wmlinkIter.next().getEntity();
                        String wmName = wmEntity
                                .getValueAsString(SMI_ATTR_WEBMODNAME);

                        if (wmName.equals(webModName)) {
                            // Get the orion-web-app child entity
                            SMIEntity owaEntity = wmEntity
                                    .getEntity(SMI_ENT_ORIONWEBAPP);

                            // Check if the session-tracking entity exist
                            SMIEntity stEntity = null;
                            try {
                                stEntity = owaEntity
                                        .getEntity(SMI_ENT_SESSTRACKING);
                            } catch (NoChildExistsException e) {
                                // Create the session-tracking entity
                                stEntity = owaEntity
                                        .createChild(SMI_ENT_SESSTRACKING);
                            }

                            stEntity.setValue(SMI_ATTR_COOKIEDOMAIN,
                                    cookieDomain);
                            // Only the first matching web module is updated, and no match leaves
                            // everything unchanged. An existing session-tracking entry keeps its
                            // other attributes; only cookie-domain is overwritten.
                            return;
                        }
                    }
                }
            }
        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }
    }

    /**
     * This method updates the environment variable settings of the OC4J
     * instance.
     *
     * @param envProperties
     *            the environment variable properties to be updated. The
     *            properties object contains name,value pairs which will be
     *            added to the existing set of environment variables for this
     *            OC4J instance.
     */
    void updateEnvironment(Properties envProperties) {
        log.info("Updating OC4J Environment");

        SMIEntity varEntity = null;

        try {
            SMIEntity oc4jComponent = getOC4JComponentEntity();

            // Check if the environment entity is already present
            SMIEntity envEntity = null;
            try {
                // An existing environment entity is reused. A new one is created only when
                // NoChildExistsException shows there is none.
                envEntity = oc4jComponent.getEntity(SMI_ENT_ENVIRONMENT);
            } catch (NoChildExistsException e) {
                // Environment entity does not exist, create a new one
                envEntity = oc4jComponent.createChild(SMI_ENT_ENVIRONMENT);
            }

            // Add the environment variables
            Enumeration propKeys = envProperties.propertyNames();
            while (propKeys.hasMoreElements()) {
                String propKey = (String) propKeys.nextElement();
                String propVal = envProperties.getProperty(propKey);

                log.info("Adding Variable " + "id = " + propKey + " , value = "
                        + propVal);
                // Every property creates a new variable child, without looking for one with the
                // same id, so repeated calls add duplicates. propertyNames also includes keys from
                // the defaults of envProperties. Every variable gets append set to "true". An
                // empty Properties still creates the environment entity if it was missing.
                varEntity = envEntity.createChild(SMI_ENT_VARIABLE);
                varEntity.setValue(SMI_ATTR_ID, propKey);
                varEntity.setValue(SMI_ATTR_VALUE, propVal);
                varEntity.setValue(SMI_ATTR_APPEND, "true");
            }
        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }
    }

    /**
     * This method sets up the virtual hosts related configuration in the OHS
     * configuration file. This configuration will direct requests incoming to
     * the specified ports to the OC4J instance this configuration object is
     * associated with. The configuration also direct the OC4J instance to use a
     * wallet to initiate SSL connection.
     *
     * @param httpPort
     *            the port number on which OHS will receive HTTP requests for
     *            this OC4J instance
     * @param httpsPort
     *            the port number on which OHS will receive HTTPS request for
     *            this OC4J instance
     */
    void setupOHSVirtualHost(int httpPort, int httpsPort) {
        log.info("Setting OHS Virtual Hosts");

        // cleanupStaleVirtualHosts must run before anything is created. The virtual host entries
        // below are always created, never looked up. Cleanup removes this component's earlier
        // virtual hosts and their Listen ports, so repeated runs do not pile up pairs for the same
        // ports.
        try {
            // Clean up stale information
            cleanupStaleVirtualHosts();

            SMIEntity rootEntity = smiSession.getRootEntity();
            SMIEntity apacheServerEntity = rootEntity
                    .getEntity(SMI_ENT_APACHEMAINSERVER);

            // Get the Apache OC4J module entity in httpd.conf
            LinkIterator oc4jIter = apacheServerEntity
                    .getChildren(SMI_ENT_IFMODULEOC4J);
            while (oc4jIter.hasMore()) {
                SMIEntity oc4jEntity = oc4jIter.next().getEntity();
                String serverRoot = oc4jEntity
                        .getValueAsString(SMI_ATTR_SERVERROOT);
                // Location is compared verbatim with ServerRoot/conf/mod_oc4j.conf, built below,
                // e.g. /oh/Apache/Apache/conf/mod_oc4j.conf. Any difference in separator or
                // spacing means no match, and that entry is skipped.
                String curLocation = oc4jEntity.getValueAsString(SMI_ATTR_LOCATION);

                // Strip off the quotation mark from Server root
                int serverRootLength = serverRoot.length();
                // ServerRoot is stored wrapped in quotes, so the first and last characters are
                // dropped. For example "\"/oh/Apache/Apache\"" becomes /oh/Apache/Apache. A value
                // shorter than two characters makes substring throw
                // StringIndexOutOfBoundsException, and nothing here catches it.
                serverRoot = serverRoot.substring(1, serverRootLength - 1);

                // Get the path of module configuration file in OC4J
                String locationValue = serverRoot + File.separator
                        + APACHE_CONFIG_DIR + File.separator + MOD_OC4J_FILE;

                // Match the location in this entity with the OC4J module
                // configuration file
                if (curLocation.equals(locationValue)) {
                    CompositeKey ckey = new CompositeKey();
                    SMIEntity listenEntity = null;

                    // Create httpPort listen entity if not present
                    try {
                        ckey.addAttribute(SMI_ATTR_LISTENPORT, Integer.toString(httpPort));
                        // Listen entries are keyed by PortNo. An existing one is kept and a
                        // missing one is created with the same key, so running again does not
                        // duplicate ports.
                        listenEntity = oc4jEntity.getChild(SMI_ENT_LISTEN, ckey);
                    } catch (EntityNotFoundException e) {
                        oc4jEntity.createChild(SMI_ENT_LISTEN, ckey);
                    }

                    ckey = new CompositeKey();
                    // Create httpsPort listen entity if not present
                    ckey.addAttribute(SMI_ATTR_LISTENPORT, Integer
                            .toString(httpsPort));
                    try {
                        listenEntity = oc4jEntity
                                .getChild(SMI_ENT_LISTEN, ckey);
                    } catch (EntityNotFoundException e) {
                        oc4jEntity.createChild(SMI_ENT_LISTEN, ckey);
                    }

                    // Create virtual host entity for httpPort and set its
                    // attributes
                    SMIEntity httpVHEntity = oc4jEntity
                            .createChild(SMI_ENT_APACHEVIRHOST);
                    httpVHEntity.setValue(SMI_ATTR_TYPE, "IPBased");
                    httpVHEntity.setValue(SMI_ATTR_VHPORT,
                            Integer.toString(httpPort));
                    // Each virtual host is IP-based and listens on all addresses ("*") for its
                    // port. The https host below uses the same settings.
                    httpVHEntity.setValue(SMI_ATTR_IP, "*");

                    // Create virtual host entity for httpsPort and set its
                    // attributes
                    SMIEntity httpsVHEntity = oc4jEntity
                            .createChild(SMI_ENT_APACHEVIRHOST);
                    httpsVHEntity.setValue(SMI_ATTR_TYPE, "IPBased");
                    httpsVHEntity.setValue(SMI_ATTR_VHPORT,
                            Integer.toString(httpsPort));
                    httpsVHEntity.setValue(SMI_ATTR_IP, "*");

                    AttributeValue oldMountPts = oc4jEntity
                            .getValue(SMI_ATTR_OC4JMOUNT);

                    // The mount points, cache size, log settings and SSL block are copied only
                    // when Oc4jMount is multi-valued. Otherwise the two new virtual hosts keep
                    // just Type, VHPort and IP.
                    if (oldMountPts.isMultiValue()) {
                        // Mount points are already present, look for matching
                        // component name
                        AttributeMultiValue oldMountPtValues = 
                                (AttributeMultiValue) oldMountPts;

                        int size = oldMountPtValues.size();

                        // List to store new mount point values
                        List newMountPtList = new ArrayList(size);

                        for (int i = 0; i < size; i++) {
                            // Get each oc4j mount point value (Mount point URI
                            // + component name)
                            AttributeSingleValue oldMountPtValue = oldMountPtValues
                                    .getValueAt(i);
                            
                            String oldMountPtValueStr = oldMountPtValue
                                    .valueAsString();

                            // Search for the start of the component name in
                            // mount point value
                            int index = oldMountPtValueStr.indexOf(' ');
                            
                            String mountPtComp = oldMountPtValueStr
                                    .substring(index + 1);

                            // If this mount point belongs to the OC4J instance
                            // we
                            // are configuring, add it to the list
                            if (mountPtComp.equals(componentName)) {
                                // Only this component's mount points are kept, so the new virtual
                                // hosts route just its URIs. If none match, Oc4jMount is still
                                // set, to an empty array.
                                newMountPtList.add(oldMountPtValueStr);
                            }
                        }

                        // Now get the string array of mount point values for
                        // adding
                        // to vitual host entities
                        String[] newMountPtValues = new String[newMountPtList
                                .size()];
                        newMountPtList.toArray(newMountPtValues);

                        // Update the virtual host entity for HTTP port with
                        // OC4J
                        // mount point values
                        httpVHEntity.setValue(SMI_ATTR_OC4JMOUNT,
                                newMountPtValues);

                        // Set Oc4j Cache Size
                        httpVHEntity.setValue(SMI_ATTR_OC4JCACHESIZE,
                        		NUM_CONCURRENT_THREADS);

                        // Set the location of the error log and access log
                        // specific to this host
                        String httpErrorLog = "|" + serverRoot + File.separator
                                + "bin" + File.separator + "rotatelogs logs/"
                                + componentName + "_http_error_log 43200";
                        String httpAccessLog = "\"|" + serverRoot
                                + File.separator + "bin" + File.separator
                                + "rotatelogs logs/" + componentName
                                + "_http_access_log 43200\"";
                        // Both log values pipe into bin/rotatelogs with a period of 43200 seconds
                        // (12 hours). File names carry the component and protocol, e.g.
                        // logs/psft_http_error_log. TransferLog carries its own surrounding double
                        // quotes and ErrorLog does not. The https pair below follows the same
                        // pattern.
                        httpVHEntity.setValue(SMI_ATTR_ERRORLOG, httpErrorLog);
                        httpVHEntity.setValue(SMI_ATTR_ACCESSLOG, 
                                httpAccessLog);

                        // Update the virtual host entity for HTTPS port with
                        // OC4J
                        // mount point values
                        httpsVHEntity.setValue(SMI_ATTR_OC4JMOUNT,
                                newMountPtValues);

                        // Set Oc4j Cache Size
                        httpsVHEntity.setValue(SMI_ATTR_OC4JCACHESIZE,
                        		NUM_CONCURRENT_THREADS);

                        // Set the location of the error log and access log
                        // specific to this host
                        String httpsErrorLog = "|" + serverRoot + File.separator
                                + "bin" + File.separator + "rotatelogs logs/"
                                + componentName + "_https_error_log 43200";
                        String httpsAccessLog = "\"|" + serverRoot
                                + File.separator + "bin" + File.separator
                                + "rotatelogs logs/" + componentName
                                + "_https_access_log 43200\"";
                        httpsVHEntity.setValue(SMI_ATTR_ERRORLOG, httpsErrorLog);
                        httpsVHEntity.setValue(SMI_ATTR_ACCESSLOG, 
                                httpsAccessLog);
                        
                        // Create entity for setting wallet path
                        SMIEntity sslIfDefEntity = httpsVHEntity
                                .createChild(SMI_ENT_IFDEFINE);
                        sslIfDefEntity.setValue("Name", "SSL");

                        // Set the wallet path
                        String sslWalletLocation = "file:" + serverRoot
                                + File.separator + APACHE_CONFIG_DIR
                                + File.separator + SSL_WALLET_DIR
                                + File.separator + "default";
                        // Example: with ServerRoot /oh/Apache/Apache on Unix, the wallet location
                        // is file:/oh/Apache/Apache/conf/ssl.wlt/default. It is set only on the
                        // https virtual host, inside the IfDefine entry named SSL.
                        sslIfDefEntity.setValue(SMI_ATTR_SSLWALLET, 
                                sslWalletLocation);

                        // Turn off the SSL in apache configuration
                        sslIfDefEntity.setValue(SMI_ATTR_SSLENGINE, "off");
                    }

                    // Only the first IfModule entry whose Location matches is configured. Any
                    // later matching entries are left alone.
                    break;
                }
            }
        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }
    }

    /**
     * This method rectifies stale virtual host entries. These stale entries
     * occur when the component was deleted externally
     */
    private void cleanupStaleVirtualHosts() {

        try {
            SMIEntity rootEntity = smiSession.getRootEntity();

            // Get the process manager entity opmn.xml file
            SMIEntity opmnEntity = rootEntity.getEntity(SMI_ENT_OPMN);
            SMIEntity pmEntity = opmnEntity.getEntity(SMI_ENT_PROCESSMANAGER);

            // Get the ias instance entity
            LinkIterator linkItr = pmEntity.getChildren(SMI_ENT_IASINSTANCE);
            // This takes the first ias-instance without calling hasMore. It assumes the process
            // manager holds at least one, and any further instances are ignored.
            SMIEntity iasInstance = linkItr.next().getEntity();

            // Get the OC4J component entity
            CompositeKey ckey = new CompositeKey();
            ckey.addAttribute(SMI_ATTR_ID, OC4J_COMPONENT_NAME);
            SMIEntity oc4jCompEntity = iasInstance.getChild(
                    SMI_ENT_IASCOMPONENT, ckey);

            // Get the Apache OC4J module entity in httpd.conf
            SMIEntity apacheServerEntity = rootEntity
                    .getEntity(SMI_ENT_APACHEMAINSERVER);
            LinkIterator oc4jIter = apacheServerEntity
                    .getChildren(SMI_ENT_IFMODULEOC4J);
            while (oc4jIter.hasMore()) {
                SMIEntity oc4jEntity = oc4jIter.next().getEntity();
                String serverRoot = oc4jEntity
                        .getValueAsString(SMI_ATTR_SERVERROOT);
                String curLocation = oc4jEntity.getValueAsString(SMI_ATTR_LOCATION);

                // Strip off the quotation mark from Server root
                int serverRootLength = serverRoot.length();
                // This is the same quote stripping and Location path as in setupOHSVirtualHost.
                // The two must stay in step, or cleanup and setup will pick different IfModule
                // entries.
                serverRoot = serverRoot.substring(1, serverRootLength - 1);

                // Get the path of module configuration file in OC4J
                String locationValue = serverRoot + File.separator
                        + APACHE_CONFIG_DIR + File.separator + MOD_OC4J_FILE;

                // Match the location in this entity with the OC4J module
                // configuration file
                if (curLocation.equals(locationValue)) {
                    LinkIterator vhIter = oc4jEntity
                            .getChildren(SMI_ENT_APACHEVIRHOST);
                    while (vhIter.hasMore()) {
                        SMIEntity vhEntity = vhIter.next().getEntity();
                        try {
                            // Get the port
                            String vhPort = vhEntity.getValueAsString(SMI_ATTR_VHPORT);
                            log.info("Virtual Host Port " + vhPort);

                            AttributeValue mountPt = vhEntity
                                    .getValue(SMI_ATTR_OC4JMOUNT);

                            if (mountPt.isMultiValue()) {
                                // Only the first mount point of each virtual host decides whether
                                // the host is stale or belongs to this component. Later mount
                                // points are not inspected.
                                AttributeMultiValue mountPtValues = 
                                        (AttributeMultiValue) mountPt;

                                // Get the first mount point value
                                AttributeSingleValue mountPtValue = 
                                        mountPtValues.getValueAt(0);

                                String mountPtValueStr = mountPtValue
                                        .valueAsString();

                                // Search for the start of the component name in
                                // mountPtValue
                                int index = mountPtValueStr.indexOf(' ');
                                // A value without a space yields an empty component here, and that
                                // virtual host is skipped. setupOHSVirtualHost instead compares
                                // the whole value in that case.
                                String mountPtComp = "";
                                // Get the component name in the mountPtValue
                                if (index != -1) {
                                    mountPtComp = mountPtValueStr
                                            .substring(index + 1);
                                }

                                log
                                        .info("Virtual Host component name "
                                                + mountPtComp);

                                // Skip checking for mount point values with no
                                // component name
                                if (mountPtComp.equals("")) {
                                    continue;
                                }

                                // Search for the component entity with this
                                // component name, if this entity does not exist
                                // then it is a stale entry
                                try {
                                    ckey = new CompositeKey();
                                    ckey.addAttribute(SMI_ATTR_ID, mountPtComp);
                                    // If no process-type has this id, getChild throws
                                    // EntityNotFoundException, which leads to the stale-entry
                                    // branch below. A virtual host of an existing component is
                                    // still deleted when that component is the one being
                                    // configured, so setupOHSVirtualHost can recreate it with the
                                    // new ports.
                                    oc4jCompEntity.getChild(SMI_ENT_PROCESSTYPE, ckey);

                                    log.info("Found OC4J component "
                                            + mountPtComp);

                                    // If this is the component that we are
                                    // configuring, then delete the virtual
                                    // host entity
                                    if (mountPtComp.equals(componentName)) {
                                        // The vitual host had a mount point to
                                        // the component and this virtual host
                                        // has the same port as the current
                                        // component, so delete it
                                        log
                                                .info(
                                                        "Possible Stale information exists for OC4J Component "
                                                                + mountPtComp
                                                                + ", Removing VirtualHost correspond to port "
                                                                + vhPort);
                                        // Removing the virtual host also frees its port: the
                                        // Listen entry with the same PortNo goes too. A missing
                                        // Listen entry only logs a warning.
                                        vhEntity.delete();

                                        ckey = new CompositeKey();
                                        ckey.addAttribute(SMI_ATTR_LISTENPORT, vhPort);
                                        try {
                                            SMIEntity listEntity = oc4jEntity
                                                    .getChild(SMI_ENT_LISTEN,
                                                            ckey);
                                            listEntity.delete();
                                        } catch (EntityNotFoundException e1) {
                                            log
                                                    .warn("No Listen entity corresponds to port "
                                                            + vhPort);
                                        }
                                    }

                                } catch (EntityNotFoundException e) {
                                    log.info("OC4J Component " + mountPtComp
                                            + " not present, Removing VirtualHost"
                                            + " correspond to port " + vhPort);
                                    // The component named in the mount point no longer exists as a
                                    // process-type. Its virtual host and Listen port are removed
                                    // no matter which component this object configures.
                                    vhEntity.delete();
                                    ckey = new CompositeKey();
                                    ckey.addAttribute(SMI_ATTR_LISTENPORT, vhPort);
                                    try {
                                        SMIEntity listEntity = oc4jEntity
                                                .getChild(SMI_ENT_LISTEN, ckey);
                                        listEntity.delete();
                                    } catch (EntityNotFoundException e1) {
                                        log
                                                .warn("No Listen entity corresponds to port "
                                                        + vhPort);
                                    }
                                }
                            }
                        } catch (MissingAttributeException e) {
                            // Skip virtual host entries lacking the port or
                            // mount point attributes
                            continue;
                        }
                    }
                }
            }

        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }
    }

    /**
     * This sets up the OC4J component for accepting HTTP/HTTPS requests on the
     * ports specified in the httpPort and httpsPort parameters. The appName
     * parameter specifies the name of the application that must be made served
     * by the OC4J component. This method finds the "web-site" entry that
     * corresponds to the default OC4J web-site and copies the required fields
     * to the non-default web-site entries and setup their host and port
     * accordingly.
     *
     * @param appName
     *            the name of the deployed application
     * @param httpPort
     *            the port on which to receive HTTP requests
     * @param httpsPort
     *            the port on which to receive HTTPS requests
     */
    void setupOC4JComponentForHttp(String appName, int httpPort, int httpsPort) {

        SMIEntity defWsEntity = null;

        try {
            SMIEntity rootEntity = smiSession.getRootEntity();

            // Locate the default web-site
            LinkIterator linkIter = rootEntity.getChildren(SMI_ENT_WEBSITE);
            while (linkIter.hasMore()) {
                SMIEntity wsEntity = linkIter.next().getEntity();

                String compName = wsEntity.getValueAsString(SMI_ATTR_INSTANCEID);
                // Match the component name
                if (!compName.equals(componentName)) {
                    continue;
                }

                String protocol = wsEntity.getValueAsString(SMI_ATTR_PROTOCOL);
                // Match the default web-site entry
                if (protocol.equals(AJP_PROTOCOL)) {
                    // The ajp13 web-site of this component counts as the default site. The first
                    // one found wins, and its web-apps are the source copied into the http and
                    // https sites.
                    defWsEntity = wsEntity;
                    break;
                }
            }

            // Without an ajp13 site there is nothing to copy web-app settings from. The method
            // stops here, before any site is changed.
            if (defWsEntity == null) {
                log
                        .error("Unable to locate default web-site for OC4J component "
                                + componentName);
                throw new RuntimeException(
                        "Unable to locate default web-site for OC4J component "
                                + componentName);
            }

            // Iterate through the list of web-sites and locate the http and
            // https
            // web sites that need to be configured.
            linkIter = rootEntity.getChildren(SMI_ENT_WEBSITE);
            // This is a second pass over the same web-site children. Only this component's http
            // and https sites are configured; the ajp13 site and any other protocol are left as
            // they are.
            while (linkIter.hasMore()) {
                SMIEntity wsEntity = linkIter.next().getEntity();

                String compName = wsEntity.getValueAsString(SMI_ATTR_INSTANCEID);

                // Match component name of the website and the component name of
                // config object
                if (!compName.equals(componentName)) {
                    continue;
                }

                // Get the web-site protocol
                String protocol = wsEntity.getValueAsString(SMI_ATTR_PROTOCOL);

                // If the protocol matches, configure the host and port to allow
                // http and https request to be processed by the OC4J component
                if (protocol.equals(HTTP_PROTOCOL)) {
                    updateWebsiteConfiguration(defWsEntity, wsEntity, appName,
                            httpPort);
                } else if (protocol.equals(HTTPS_PROTOCOL)) {
                    updateWebsiteConfiguration(defWsEntity, wsEntity, appName,
                            httpsPort);
                }
            }
        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }
    }

    /**
     * Method to set the host and port attributes of the website corresponding
     * to this port
     */
    void updateWebsiteConfiguration(SMIEntity defWsEntity, 
            SMIEntity wsEntity, String appName, int port) {
        // The port is stored as a decimal string. The host is the canonical name of the machine
        // this runs on, so the result depends on local name resolution. An UnknownHostException is
        // rethrown as a RuntimeException.
        try {
            // Set the port number in the web site
            wsEntity.setValue(SMI_ATTR_PORT, String.valueOf(port));

            // Set the local host name as the host value
            String hostName = InetAddress.getLocalHost().getCanonicalHostName();
            wsEntity.setValue(SMI_ATTR_HOST, hostName);

            LinkIterator waIter = defWsEntity.getChildren(SMI_ENT_WEBAPP);
            while (waIter.hasMore()) {
                SMIEntity webAppEntity = waIter.next().getEntity();
                String webAppName = webAppEntity
                        .getValueAsString(SMI_ATTR_APPLICATION);

                if (webAppName.equals(appName)) {
                    // A new web-app child is created on every call without checking the target
                    // site, so running setup twice lists the application twice. Only name,
                    // application, load-on-startup and root are copied from the default site's
                    // entry.
                    SMIEntity newWaEntity = wsEntity
                            .createChild(SMI_ENT_WEBAPP);

                    newWaEntity.setValue(SMI_ATTR_NAME, 
                            webAppEntity.getValueAsString(SMI_ATTR_NAME));

                    newWaEntity.setValue(SMI_ATTR_APPLICATION, appName);

                    newWaEntity.setValue(SMI_ATTR_LOADONSTARTUP,
                            webAppEntity.getValueAsString(SMI_ATTR_LOADONSTARTUP));

                    newWaEntity.setValue(SMI_ATTR_ROOT, 
                            webAppEntity.getValueAsString(SMI_ATTR_ROOT));
                }
            }
        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        } catch (UnknownHostException e) {
            log.error("Error retrieving host information : " + e.getMessage(),
                    e);
            throw new RuntimeException("Error retrieving host information", e);
        }
    }

    /**
     * This method enables/disables the access log of the OC4J web-site
     * 
     * @param flag
     *            the flag which determines whether the OC4J access log must be
     *            enabled or disable
     */
    void enableOC4JAccessLog(boolean flag) {
        SMIEntity defWsEntity = null;
        try {
            SMIEntity rootEntity = smiSession.getRootEntity();

            // Locate the default web-site
            LinkIterator linkIter = rootEntity.getChildren(SMI_ENT_WEBSITE);
            while (linkIter.hasMore()) {
                SMIEntity wsEntity = linkIter.next().getEntity();

                String compName = wsEntity.getValueAsString(SMI_ATTR_INSTANCEID);
                // Match the component name
                if (!compName.equals(componentName)) {
                    continue;
                }

                String protocol = wsEntity.getValueAsString(SMI_ATTR_PROTOCOL);
                // Match the default web-site entry
                if (protocol.equals(AJP_PROTOCOL)) {
                    defWsEntity = wsEntity;
                    break;
                }
            }

            if (defWsEntity == null) {
                log
                        .error("Unable to locate default web-site for OC4J component "
                                + componentName);
                throw new RuntimeException(
                        "Unable to locate default web-site for OC4J component "
                                + componentName);
            }

            // Get the access log entity
            SMIEntity alEntity = null;
            try {
                // Enabling keeps an existing access-log entry as it is, including its path. Only
                // when none exists is one created with the default path. Disabling when there is
                // no entry does nothing.
                alEntity = defWsEntity.getEntity(SMI_ENT_ACCESSLOG);

                // Delete the access log entity for disabling OC4J access log
                if (!flag) {
                    alEntity.delete();
                }
            } catch (NoChildExistsException e) {
                if (flag) {
                    alEntity = defWsEntity.createChild(SMI_ENT_ACCESSLOG);

                    // Example: for component psft on Unix this builds
                    // ../log/psft_default_island_1/default-web-access.log.
                    String accessPath = ".." + File.separator + "log"
                            + File.separator + componentName + "_"
                            + "default_island_1" + File.separator
                            + DEF_WEBACCESS_LOGFILE;
                    log.debug("Access path : " + accessPath);
                    alEntity.setValue(SMI_ATTR_PATH, accessPath);
                }
            }
        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }
    }

    /**
     * This method sets up the application library paths for this OC4J
     *
     * @param appName
     *            the name of the deployed application
     * @param libPaths
     *            the list of library paths that must be added to this
     *            application
     */
    void updateApplicationLibPath(String appName, String[] libPaths) {
        log.info("Updating Application libary paths " + appName);

        SMIEntity oc4jEntity = null;

        try {
            SMIEntity rootEntity = smiSession.getRootEntity();

            // Locate the application entity on this OC4J
            LinkIterator linkIter = rootEntity.getChildren(SMI_ENT_APPLICATION);
            SMIEntity orionAppEntity = null;
            while (linkIter.hasMore()) {
                SMIEntity appEntity = linkIter.next().getEntity();

                // Check application name
                String entAppName = appEntity
                        .getValueAsString(SMI_ATTR_APPNAME);
                // Check component name
                String compName = appEntity.getValueAsString(SMI_ATTR_INSTANCEID);

                if (entAppName.equals(appName)
                        && (compName.equals(componentName))) {
                    log.info("Found matching Application Entity");

                    try {
                        orionAppEntity = appEntity
                                .getEntity(SMI_ENT_ORIONAPPLICATION);
                    } catch (NoChildExistsException nce) {
                        log
                                .error("Error getting orion-application SMIEntity for application : "
                                        + appName);
                        throw new RuntimeException(
                                "Error getting orion-application SMIEntity for application : "
                                        + appName);
                    }

                    break;
                }
            }

            // Add the new library paths
            int libPathCount = libPaths.length;
            // Only the first application matching both appName and componentName is used. appName
            // must name an application deployed on this component, because orionAppEntity is
            // dereferenced directly here. An empty array adds nothing.
            for (int i = 0; i < libPathCount; i++) {
                String libPath = libPaths[i];
                try {
                    CompositeKey ckey = new CompositeKey();
                    ckey.addAttribute(SMI_ATTR_PATH, libPath);
                    // Library entries are keyed by path. A path that already exists raises
                    // EntityAlreadyExistsException and is skipped, so the call can be repeated
                    // safely.
                    orionAppEntity.createChild(SMI_ENT_LIBRARY, ckey);
                } catch (EntityAlreadyExistsException ex) {
                    // If the library already exists, ignore it and continue
                    // adding the other library paths
                    continue;
                }
            }
        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }
    }

    /**
     * This method changes the ThreadsPerChild attribute of OHS.
     * This attribute determines the number of concurrent threads that can be 
     * handled by OHS
     *
     */
    void updateOHSConcurrentThreads() {

        try {
            log.info("Updating OHS Threads Per Child");

            SMIEntity rootEntity = smiSession.getRootEntity();
            SMIEntity apacheServerEntity = rootEntity.getEntity(SMI_ENT_APACHEMAINSERVER);

            try {
            	// Check if the ThreadsPerChild attribute exists on the httpd.conf
            	String threadsPerChild = 
            		apacheServerEntity.getValueAsString(SMI_ATTR_THREADSPERCHILD);
            	
            	log.info("Old Threads Per Child : " + threadsPerChild);
            	
            	// This compares exact strings against the text form of NUM_CONCURRENT_THREADS,
            	// e.g. "150". A stored value with extra spaces or in another form gets rewritten.
            	// A missing attribute is added by the catch below.
            	if (threadsPerChild.equals(String.valueOf(NUM_CONCURRENT_THREADS)))
            	{
            		// Don't set the value again if the value is already 
            		// set on the httpd.conf
            	}
            	else
            	{
                	log.info("New Threads Per Child : " + NUM_CONCURRENT_THREADS);
            		// NUM_CONCURRENT_THREADS also sets Oc4jCacheSize on the virtual hosts in
            		// setupOHSVirtualHost, so changing it affects both settings.
            		apacheServerEntity.setValue(SMI_ATTR_THREADSPERCHILD, NUM_CONCURRENT_THREADS);
            	}
            }
            catch (MissingAttributeException e) 
            {
            	log.info("Attribute ThreadPerChild is missing");

            	log.info("New Threads Per Child : " + NUM_CONCURRENT_THREADS);
            	apacheServerEntity.setValue(SMI_ATTR_THREADSPERCHILD, NUM_CONCURRENT_THREADS);
            	// Add the ThreadsPerChild attribute to the httpd.conf
            }
                        
            // Check if the Oc4jMountCopy attribute exists in the virtual host entity
            SMIEntity virHostEntity = apacheServerEntity.getEntity(SMI_ENT_APACHEVIRHOST);
            
            try
            {
                // Only the exact, case-sensitive value "on" is switched to "off", and any other
                // value is kept. A missing attribute is added as "off".
                String mntCopyVal = virHostEntity.getValueAsString(SMI_ATTR_OC4JMOUNTCOPY);
                log.info("Attribute Oc4jMountCopy value " + mntCopyVal);
                
                if (mntCopyVal.equals(SMI_VALUE_ON))
                {
                    log.info("Stting Oc4jMountCopy to off");
                    virHostEntity.setValue(SMI_ATTR_OC4JMOUNTCOPY, SMI_VALUE_OFF);            	
                }
            }
            catch (MissingAttributeException e)
            {
                log.info("Attribute Oc4jMountCopy is missing");
                log.info("Setting Oc4jMountCopy to off");
                virHostEntity.setValue(SMI_ATTR_OC4JMOUNTCOPY, SMI_VALUE_OFF);            	
            }
        }
        catch (SysMgmtException e) {
        	log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }
    }

  /**
   * This method save all the changes made to the DCM since the last save made
   * to the DCM
   *
   */
    void saveChanges() {
        try {
            Status status = smiSession.saveChanges();
            // Waits at most 90000 ms (90 seconds) for the save to complete. The update methods
            // only change entities in this session, and this call writes them back.
            status.waitForComplete(90000L);
        } catch (SysMgmtException e) {
            log.error("Error saving changes : " + e.getMessage(), e);
            throw new RuntimeException("Error saving changes", e);
        }
    }

    /**
     * This method retrieves the SMISession object for accessing the Oracle Home
     * based on the parameters specified in the constructor
     */
    private SMISession getSMISession() {
        SMISession smiSession = null;
        try {
            CredentialWallet wallet = null;

            TargetInfo[] allTargets = null;
            Properties prop = null;
            wallet = new CredentialWallet(WALLET);
            allTargets = new TargetInfo[1];

            prop = new Properties();
            prop.put("oracle_home", oracleHome);
            TargetInfo aTargetInfo = TargetInfoFactory.createTargetInfo(prop);

            allTargets[0] = aTargetInfo;
            // init receives this Oracle home as its only target, and getInstance then asks for
            // that same target. The credential wallet named "wallet" is passed to getConfiguration
            // to open the session.
            EntryPoint.init(allTargets);
            EntryPoint entryPoint = EntryPoint.getInstance(aTargetInfo);
            smiSession = entryPoint.getConfiguration(wallet, Locale.US);
        } catch (SysMgmtException e) {
            log.error("Error getting SMISession " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMISession", e);
        }
        return smiSession;
    }
    
    /**
     * This method retrieves the SMIEntity corresponding to the OC4J instance
     * specified in the "componentName" parameter of the constructor for this 
     * class. This object is used for updating various attributes of the OC4J
     * component.
     * 
     * @return the SMIEntity corresponding to the OC4J component
     */
    private SMIEntity getOC4JComponentEntity() {
        SMIEntity oc4jEntity = null;

        try {
            SMIEntity rootEntity = smiSession.getRootEntity();

            SMIEntity opmnEntity = rootEntity.getEntity(SMI_ENT_OPMN);
            SMIEntity pmEntity = opmnEntity.getEntity(SMI_ENT_PROCESSMANAGER);

            LinkIterator linkItr = pmEntity.getChildren(SMI_ENT_IASINSTANCE);
            // As in cleanupStaleVirtualHosts, only the first ias-instance is searched, and at
            // least one must exist.
            SMIEntity iasInstance = linkItr.next().getEntity();

            CompositeKey ckey = new CompositeKey();
            ckey.addAttribute(SMI_ATTR_ID, OC4J_COMPONENT_NAME);
            SMIEntity oc4jCompEntity = iasInstance.getChild(SMI_ENT_IASCOMPONENT, ckey);

            // Returns null only if the OC4J ias-component lookup itself returns null. A missing
            // process-type for componentName surfaces as EntityNotFoundException, the same way
            // cleanupStaleVirtualHosts relies on, and is rethrown as a RuntimeException.
            if (oc4jCompEntity != null) {
                ckey = new CompositeKey();
                ckey.addAttribute(SMI_ATTR_ID, componentName);
                oc4jEntity = oc4jCompEntity.getChild(SMI_ENT_PROCESSTYPE, ckey);
            }
        } catch (EntityNotFoundException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        } catch (SysMgmtException e) {
            log.error("Error getting SMIEntity from DCM : " + e.getMessage(), e);
            throw new RuntimeException("Error getting SMIEntity from DCM", e);
        }

        // Return the OC4J component entry in the DCM
        return oc4jEntity;
    }

    /**
     * This method is used for testing the functionality of this class. An
     * instance of this class is created with 'C:\oas011806' as the oracle home
     * and the OHS concurrent thread settings get updated.
     */
    static public void main(String[] args) {
        // This is a test entry point with a fixed Oracle home and component name. The update
        // reaches the configuration only through the saveChanges call after it.
        OracleOC4JComponentConfig oc4jConfig = new OracleOC4JComponentConfig("C:\\oas011806","psft");
        
        oc4jConfig.updateOHSConcurrentThreads();

        oc4jConfig.saveChanges();

    }

}
