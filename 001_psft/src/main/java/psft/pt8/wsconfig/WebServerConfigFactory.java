package psft.pt8.wsconfig;

/**
 * Gives the WebServerConfig of a server type.
 */
public class WebServerConfigFactory {

    /**
     * Discovers the OC4J/OHS settings of the instance named by the system properties oracle.home
     * and oracle.oc4j.component.name; fails with RuntimeException when discovery fails.
     */
    public static WebServerConfig getOracleWebServerConfig() {
        return new OracleWebServerConfig();
    }
}
