package psft.pt8.wsconfig;

/**
 * Listener, session and JVM settings of the web server this application runs in, as discovered
 * from the server's own configuration.
 */
public interface WebServerConfig {

    int getHttpPort();

    String getHttpHostName();

    String getHttpHostAddress();

    boolean getHttpEnabled();

    int getSslPort();

    String getSslHostName();

    String getSslHostAddress();

    boolean getSslEnabled();

    String getDomainName();

    String getJvmId();

    /** Session timeout in seconds. */
    int getMaxInactiveInterval();

    String getSessionCookieDomain();

    String getSessionCookieName();

    void updateOHSPorts(int newHttpPort, int newSslPort);
}
