/*
 * Fills the discovery map with the WebSphere cell name, server process name, HTTP and HTTPS listen
 * host, address and port, and session cookie settings, all read from the server's configuration
 * through the WebSphere config service. getServerProperties stores its arguments in fields and
 * then calls getSessionProperties, which reads those fields, so it relies on them being set first.
 * getSessionProperties tries three ways to get a ConfigService, in order: the local one, then a
 * proxy over the deployment manager admin client, then a SOAP admin client whose host and port
 * come from wsadmin.properties. It then resolves this server and queries its HTTPTransport and
 * SessionManager objects. Configuration failures surface as RuntimeExceptions whose message is an
 * HTML page, which getServerProperties records under "ps.discovery.error".
 */
package psft.pt8.auth;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Properties;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class IBMDiscovery implements WebProfileDiscovery, WebProfileConstants
{
   static final boolean DEBUG = false;

   /**
    * Set by getServerProperties on every call and read by getSessionProperties, which puts its
    * results into discoveryItems and reads the process name from servletContext.
    */
   Properties cfgProps;
   HashMap discoveryItems;
   ServletContext servletContext;

   /**
    * Returns true only after getSessionProperties completes and "ps.discovery.complete" is set.
    * Any exception is logged, its message (the HTML text for configuration failures) is stored as
    * "ps.discovery.error", and the method returns false.
    */
   public boolean getServerProperties( HttpServletRequest request, ServletContext context, Properties cfgProps, HashMap discoveryItems )
   {
      this.cfgProps = cfgProps;
      this.discoveryItems = discoveryItems;
      this.servletContext = context;
      try
      {
         getSessionProperties();
         discoveryItems.put( "ps.discovery.complete", "true" );
      }
      catch( Exception x )
      {
         System.err.println( x );
         x.printStackTrace( System.err );
         discoveryItems.put( "ps.discovery.error", x.getMessage() );
         return false;
      }
      return true;
   }

    /**
     * Fetch the host name of the local host and return it.
     */
    public String getHostName(){
        String hostName ="";
        try{
            hostName = InetAddress.getLocalHost().getHostName();
        }catch( UnknownHostException e ){
            System.err.println ("Local Host is unknown..."+e);
            // This fallback name becomes the listen host whenever a transport's configured host is
            // blank or "*".
            hostName="localhost";
        }
        return hostName ;
    }
    
    /**
     * Fetch the address of the local host and return it.
     */
    public String getHostAddress(){
        String hostAddr ="";
        try{
            hostAddr = InetAddress.getLocalHost().getHostAddress();
        }catch( UnknownHostException e ){
            System.err.println ("Local Host is unknown..."+e);
            // Loopback fallback; this value is stored as both the plain and the SSL listen
            // address.
            hostAddr="127.0.0.1";
        }
        return hostAddr ;
    }

   /**
    * The prolog and epilog wrap both messages below, so the exception text is a complete HTML
    * page.
    */
   static String HTML_PROLOG = "<html><title>WebSphere configuration issue found</title><body>";
   static String HTML_EPILOG = "</body></html>";
   /**
    * Thrown when no admin client can be built or when the server lacks the required transports or
    * session manager.
    */
   static String NEW_SERVER_MSG = new StringBuffer().append(HTML_PROLOG)
       .append("<h3>Not able to query WebSphere configuration options. Login cannot continue.</h3>")
       .append("<h5>Create a new server using the WebSphere admin console whose SOAP port listens at 8880,<br />")
       .append("then deploy PIA on that server. Refer to the web server log for more details.</h5>")
       .append(HTML_EPILOG).toString();
   /**
    * Thrown when the JNDI lookups fail or the server cannot be resolved in the configuration.
    */
   static String REINSTALL_MSG = new StringBuffer().append(HTML_PROLOG)
       .append("<h3>Not able to query WebSphere configuration options. Login cannot continue.</h3>")
       .append("<h5>Please reinstall WebSphere and use the install verification tool (ivt) to check the integrity.<br />")
       .append("Refer to the web server log for more details.</h5>")
       .append(HTML_EPILOG).toString();

   // looks up config entities in the cell and puts the values in the table
   public void getSessionProperties() throws NamingException, InstanceNotFoundException, AttributeNotFoundException, ConfigServiceException, ConnectorException
   {
      final PrintStream out = System.out;
      final PrintStream err = System.err;
      String cellName = null;
      String nodeName = null;
      String processName = null;
      AdminClient adminClientProxy;
      // One session is shared by every config call below and released by discard once those
      // calls finish, whether or not they succeed.
      Session myWASsession = new Session();

      // use the ConfigServiceFactory to get access to the ConfigService
      Object configService = ConfigServiceFactory.getConfigService();
      /*
       * No local ConfigService. Fall back to a ConfigServiceProxy, using the
       * deployment manager or the SOAP port.
       */
      if ( configService == null )
      {
         final String arg1 = "ConfigServiceFactory.getConfigService() failed, trying ConfigServiceProxy via AdminServiceFactory.getAdminService().getDeploymentManagerAdminClient()";
         err.println( "IBMDiscovery: " + arg1 );
         adminClientProxy= null;
         try
         {
            // A failure here is only logged; a null result falls through to the SOAP connection
            // below.
            adminClientProxy = AdminServiceFactory.getAdminService().getDeploymentManagerAdminClient();
         }
         catch ( Exception e_dmac )
         {
            err.println( "IBMDiscovery: Exception in getDeploymentManagerAdminClient(): " + e_dmac );
            e_dmac.printStackTrace();
         }
         if ( adminClientProxy == null )
         {
            //Can be useful if we don't have an AdminService or AdminClientProxy
            final String SCPFile = "com.ibm.ws.scripting.port";
            final String SCPHost = "com.ibm.ws.scripting.host";
            String SOAPPort  = null;
            String SOAPHost  = null;

            /*
             * Read the SOAP host and port from wsadmin.properties, falling back
             * to localhost:8880 if it cannot be read.
             */
            InputStream inputstream = null;
            try
            {
               String fileLocation = null;
               final String varName = "was.install.root";
               // The install root property wins, and the wsadmin.properties property is read as a
               // directory only when it is absent. For example, was.install.root=/opt/was gives
               // the URL file:/opt/was/properties/wsadmin.properties.
               fileLocation = System.getProperty( varName );
               if ( fileLocation == null )
               {
                  final String varName2 = "wsadmin.properties";
                  fileLocation = System.getProperty( varName2 );
               }

               String propsFile = "file:" + fileLocation + "/properties/wsadmin.properties";
               if ( propsFile != null )
               {
                  Properties scpProperties = new Properties();
                  final URL propUrl = new URL(propsFile);
                  inputstream = propUrl.openStream();
                  scpProperties.load( inputstream);
                  SOAPPort = scpProperties.getProperty( SCPFile );
                  SOAPHost = scpProperties.getProperty( SCPHost );
                  // Each key falls back to its own default, so a file that gives only a port still
                  // connects to localhost.
                  if ( SOAPHost == null )
                     SOAPHost = "localhost";
                  if ( SOAPPort == null )
                     SOAPPort = "8880";
               }
            }
            catch( IOException ioe)
            {
               // Any IOException, including a malformed URL, resets both values to localhost:8880,
               // even if one was already read from the file.
               err.println( "IBMDiscovery: Continuing after trying to get properties:" + ioe );
               SOAPHost = "localhost";
               SOAPPort = "8880";
            }
            finally
            {
               // Runs whether or not loading succeeded; an error on close is ignored so it cannot
               // hide the values already read.
               if( inputstream != null )
               {
                  try
                  {
                     inputstream.close();
                  }
                  catch( IOException ioe)
                  {
                  }
               }
            }

            Properties adminProps = new Properties();
            // Describes a SOAP connector to the chosen host and port, for example type SOAP, host
            // localhost, port 8880.
            adminProps.setProperty("type", "SOAP");
            adminProps.setProperty("host", SOAPHost);
            adminProps.setProperty("port", SOAPPort);

            try
            {
               adminClientProxy = AdminClientFactory.createAdminClient(adminProps);
            }
            catch ( Exception exc )
            {
               err.println("IBMDiscovery: AdminClientProxy exception using soap: " + SOAPHost + ":" + SOAPPort + " error:" + exc);
               // No admin client means no way to read the configuration, so discovery stops with
               // the message that asks for a server on SOAP port 8880.
               throw new RuntimeException(NEW_SERVER_MSG);
            }
         }

         if ( adminClientProxy != null )
         {
            try
            {
               // Wrapping the admin client lets the code below use the same ConfigService calls
               // however the service was obtained.
               configService = new ConfigServiceProxy(adminClientProxy);
            }
            catch ( Exception ex )
            {
               err.println("IBMDiscovery: Exception creating AdminClientProxy:"+ ex);
               throw new RuntimeException(NEW_SERVER_MSG);
            }
         }
      }

      // The outer try exists only so the finally block below discards the session on every exit
      // path, including the RuntimeExceptions thrown inside.
      try
      {
      try
      {
         Context ctx = new InitialContext();
         // The cell name and node name come from JNDI, but the process name comes from a servlet
         // context attribute; the cell is published as domainName and the process as JVMID.
         cellName = (String) ctx.lookup( "cell/cellname" );
         nodeName = (String) ctx.lookup( "thisNode/nodename" );
         processName = (String) servletContext.getAttribute( "com.ibm.websphere.servlet.application.host" );

         discoveryItems.put( "ps.discovery.domainName", cellName );
         discoveryItems.put( "ps.discovery.JVMID", processName );
      }
      catch ( NamingException ne )
      {
         err.println( "IBMDiscovery: Exception during configService lookups:"+ ne );
         // A missing JNDI name points to a broken installation, so it maps to the reinstall
         // message rather than the new-server one.
         throw new RuntimeException(REINSTALL_MSG);
      }

      ObjectName server = null;
      // For example, node "node01" and server "server1" give "Node=node01:Server=server1".
      String queryNodeandServer = new StringBuffer().append("Node=").append(nodeName).append(":Server=").append(processName).toString();
      try{
         server = (((ConfigService)configService).resolve(myWASsession, queryNodeandServer))[0];
         server = null;
      }
      catch ( Exception ex )
      {
         err.println( "IBMDiscovery: Exception during first resolve:"+ ex);
         throw new RuntimeException(REINSTALL_MSG);
      }
      try
      {
         // Only the first match is used; an empty result throws an index exception, which is
         // caught and reported as REINSTALL_MSG.
         server    = (((ConfigService)configService).resolve(myWASsession, queryNodeandServer))[0];
      }
      catch ( Exception ex )
      {
         err.println( "IBMDiscovery: Exception during second resolve " + ex);
         throw new RuntimeException(REINSTALL_MSG);
      }

      String firstTransport = "HTTPTransport_1";
      String secondTransport = "HTTPTransport_2";
      // A null scope with type HTTPTransport matches every HTTPTransport configured under the
      // resolved server.
      ObjectName pattern = ConfigServiceHelper.createObjectName(null,"HTTPTransport");
      ObjectName myTransports[] = (((ConfigService)configService).queryConfigObjects(myWASsession, server, pattern, null));

      int foundCount = 0;
      for ( int i = 0; i < myTransports.length; i++ )
      {
         // Transports are picked by the suffix of their object name's string form; names ending in
         // anything other than HTTPTransport_1 or HTTPTransport_2 are skipped.
         String lookForHttp1and2 = myTransports[i].toString();
         if ( lookForHttp1and2.endsWith( firstTransport ) ||
              lookForHttp1and2.endsWith( secondTransport ) )
         {
            foundCount += 1;

            AttributeList address =
               (AttributeList) ((ConfigService)configService).getAttribute(myWASsession, myTransports[i], "address");
            Object portNum = ConfigServiceHelper.getAttributeValue(address, "port");
            Object isSSLEnabled = ((ConfigService)configService).getAttribute(myWASsession, myTransports[i], "sslEnabled");
            Object myHost = ConfigServiceHelper.getAttributeValue(address, "host");
            // A null, blank or "*" host means the transport listens on all interfaces, so the
            // lowercased local host name is used instead.
            if(myHost== null|| myHost.toString().trim().length()==0|| myHost.toString().trim().equals("*"))
               myHost=getHostName().toLowerCase();
            // The sslEnabled flag chooses the key set. If both transports have the same flag, the
            // second one's values overwrite the first's.
            if (Boolean.TRUE.equals( isSSLEnabled ))
            {
               discoveryItems.put("ps.discovery.sslListenHost", myHost.toString());
               discoveryItems.put("ps.discovery.sslListenAddress", getHostAddress());
               discoveryItems.put("ps.discovery.sslListenPort", portNum.toString());
               discoveryItems.put("ps.discovery.sslListenPortEnabled", "true");
               discoveryItems.put("PortalHTTPSPort", portNum.toString());
            } else
            {
               discoveryItems.put("ps.discovery.listenHost", myHost.toString());
               discoveryItems.put("ps.discovery.listenAddress", getHostAddress());
               discoveryItems.put("ps.discovery.listenPort", portNum.toString());
               discoveryItems.put("ps.discovery.listenPortEnabled", "true");
               discoveryItems.put("PortalHTTPPort", portNum.toString());
            }
         }
      }
      // Both transports are required. For example, if only HTTPTransport_1 exists, foundCount is 1
      // and discovery fails with NEW_SERVER_MSG.
      if ( foundCount < 2 )
      {
         err.println( "IBMDiscovery: Could not find " + firstTransport
                           + " or " + secondTransport +
                           " in: " +
                           System.getProperty("was.install.root") +
                           "/config/cells/" + cellName + "/nodes/" +
                           nodeName + "/servers/" + processName +
                           "/server.xml" );
         throw new RuntimeException(NEW_SERVER_MSG);
      }
      // ---------------------------------------------------------
      foundCount = 0;

      ObjectName sesspattern = null;

      sesspattern = ConfigServiceHelper.createObjectName(null,"SessionManager");
      // The search uses the same server scope as the transport query, here looking for
      // SessionManager objects.
      ObjectName sessions[] = (((ConfigService)configService).queryConfigObjects(myWASsession, server, sesspattern, null));
      // only the first session manager is used
      for ( int i=0; i < sessions.length; i++ )
      {
         AttributeList defaultCookieSettings =
               (AttributeList) ((ConfigService)configService).getAttribute(myWASsession, sessions[i], "defaultCookieSettings");

         Object domain         = ConfigServiceHelper.getAttributeValue(defaultCookieSettings, "domain");
         Object cookieName     = ConfigServiceHelper.getAttributeValue(defaultCookieSettings, "name");

         AttributeList tuningParams =
               (AttributeList) ((ConfigService)configService).getAttribute(myWASsession, sessions[i], "tuningParams");
         Object invalidationTimeout = ConfigServiceHelper.getAttributeValue(tuningParams, "invalidationTimeout");

         int invTim;
         String domainStr = "";
         if( domain!=null)
           domainStr = domain.toString().toLowerCase();
         discoveryItems.put( "ps.discovery.sessionCookieDomain", domainStr );
         discoveryItems.put( "AuthTokenDomain", domainStr);
         discoveryItems.put( "ps.discovery.sessionCookieName", cookieName.toString() );
         discoveryItems.put("portalServletSessionCookieName" , cookieName.toString());
         // The timeout is in minutes, for example 30 gives 1800 seconds. A missing or non-numeric
         // value yields -1 from getNumber, so -60 is stored.
         invTim = getNumber(invalidationTimeout);
         invTim = invTim*60; // minutes to seconds
         discoveryItems.put ( "ps.discovery.maxInactiveInterval", "" + invTim );

         foundCount += 1;
         // Leaving after the first session manager is what makes foundCount either 0 or 1 here.
         break;
      }
      // ---------------------------------------------------------

      if ( foundCount == 0 )
      {
         err.println( "IBMDiscovery: Not able to find the SessionManager - defaultCookieSettings in: "
                           + System.getProperty("was.install.root") +
                           "/config/cells/" + cellName +
                           "/nodes/" + nodeName + "/servers/" + processName +
                           "/server.xml" );
         throw new RuntimeException(NEW_SERVER_MSG);
      }
      }
      finally
      {
         // Releases the shared session on both success and failure; the null check covers a run
         // that never obtained a service.
         if ( configService != null )
            ((ConfigService)configService).discard(myWASsession);
      }
   }

    /**
     * Returns a number from an object, for example to facilitate getting an
     * integer from possible WAS attributeList entries.
     */
    private int getNumber(Object obj){
        // Null and any text that Integer.parseInt rejects both give -1; for example "30" gives 30
        // and "30m" gives -1.
        if (obj== null) return -1;
        try{
            return Integer.parseInt(obj.toString());
        }catch (NumberFormatException x){
            return -1;
        }
    }
}
