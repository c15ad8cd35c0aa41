package psft.pt8.wsconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OracleWebServerConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearProperties() {
        System.clearProperty("oracle.home");
        System.clearProperty("oracle.oc4j.component.name");
    }

    @Test
    public void discoversTheInstanceHostsFromDcmAndItsPidFromOpmn() throws Exception {
        File home = DcmFixture.create(tmp.getRoot());
        System.setProperty("oracle.home", home.getPath());
        System.setProperty("oracle.oc4j.component.name", "psft");

        WebServerConfig cfg = WebServerConfigFactory.getOracleWebServerConfig();

        // host 9000 belongs to another instance and is not taken
        assertEquals(8000, cfg.getHttpPort());
        assertEquals("localhost", cfg.getHttpHostName());
        assertEquals(8443, cfg.getSslPort());
        assertTrue(cfg.getSslEnabled());
        assertEquals("4242", cfg.getJvmId());
        assertEquals(".example.com", cfg.getSessionCookieDomain());
    }

    @Test
    public void anOracleHomeWithoutDcmConfigurationFails() {
        System.setProperty("oracle.home", tmp.getRoot().getPath());
        System.setProperty("oracle.oc4j.component.name", "psft");
        try {
            WebServerConfigFactory.getOracleWebServerConfig();
            fail("discovery without a DCM repository");
        } catch (RuntimeException expected) {
            assertEquals("Error getting SMISession", expected.getMessage());
        }
    }
}
