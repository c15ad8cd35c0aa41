package psft.pt8.wsconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.ias.sysmgmt.smiapi.AttributeMultiValue;
import oracle.ias.sysmgmt.smiapi.CompositeKey;
import oracle.ias.sysmgmt.smiapi.LinkIterator;
import oracle.ias.sysmgmt.smiapi.SMIEntity;
import oracle.ias.sysmgmt.smiapi.SMISession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OracleOC4JComponentConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SMIEntity root(File home) throws Exception {
        return new SMISession(new File(home, "dcm.xml")).getRootEntity();
    }

    private static List values(SMIEntity parent, String type, String attr) throws Exception {
        List found = new ArrayList();
        for (LinkIterator it = parent.getChildren(type); it.hasMore();)
            found.add(it.next().getEntity().getValueAsString(attr));
        return found;
    }

    private static SMIEntity child(SMIEntity parent, String type, String attr, String value) throws Exception {
        CompositeKey key = new CompositeKey();
        key.addAttribute(attr, value);
        return parent.getChild(type, key);
    }

    @Test
    public void virtualHostsAreReplacedByOnesForTheNewPorts() throws Exception {
        File home = DcmFixture.create(tmp.getRoot());
        OracleOC4JComponentConfig cfg = new OracleOC4JComponentConfig(home.getPath(), "psft");
        cfg.setupOHSVirtualHost(8100, 8543);
        cfg.saveChanges();

        SMIEntity mod = root(home).getEntity("ApacheMainServer").getEntity("IfModuleOC4J");
        // the instance's old hosts and the host of the removed instance are gone, with their ports
        assertEquals("[8100, 8543]", values(mod, "Listen", "PortNo").toString());
        assertEquals("[8100, 8543]", values(mod, "ApacheVirtualHost", "VHPort").toString());
        SMIEntity https = child(mod, "ApacheVirtualHost", "VHPort", "8543");
        AttributeMultiValue mounts = (AttributeMultiValue) https.getValue("Oc4jMount");
        assertEquals(1, mounts.size());
        assertEquals("/ps/* psft", mounts.getValueAt(0).valueAsString());
        assertEquals("off", child(https, "IfDefine", "Name", "SSL").getValueAsString("SSLEngine"));
    }

    @Test
    public void instanceSettingsReachTheRepositoryOnlyOnSave() throws Exception {
        File home = DcmFixture.create(tmp.getRoot());
        OracleOC4JComponentConfig cfg = new OracleOC4JComponentConfig(home.getPath(), "psft");
        cfg.updateStartupJavaOption("-Dps=1");
        Properties env = new Properties();
        env.setProperty("PS_HOME", "/ps");
        cfg.updateEnvironment(env);
        cfg.updateApplicationLibPath("PORTAL_APP", new String[] {"/lib/a.jar", "/lib/a.jar"});
        cfg.updateWebAppCookieDomain("PORTAL_APP", "PORTAL", ".corp.com");
        cfg.updateOHSConcurrentThreads();
        cfg.setupOC4JComponentForHttp("PORTAL_APP", 8100, 8543);

        SMIEntity before = root(home);
        assertEquals("100", before.getEntity("ApacheMainServer").getValueAsString("ThreadsPerChild"));

        cfg.saveChanges();
        SMIEntity after = root(home);
        SMIEntity server = after.getEntity("ApacheMainServer");
        assertEquals("150", server.getValueAsString("ThreadsPerChild"));
        assertEquals("off", server.getEntity("ApacheVirtualHost").getValueAsString("Oc4jMountCopy"));
        SMIEntity proc = child(after.getEntity("opmn").getEntity("process-manager").getEntity("ias-instance")
            .getEntity("ias-component"), "process-type", "id", "psft");
        assertEquals("-Xmx512m -Dps=1", proc.getEntity("module-data").getEntity("category")
            .getEntity("data").getValueAsString("value"));
        assertEquals("/ps", child(proc.getEntity("environment"), "variable", "id", "PS_HOME").getValueAsString("value"));
        SMIEntity app = after.getEntity("application");
        assertEquals("[/lib/a.jar]", values(app.getEntity("orion-application"), "library", "path").toString());
        assertEquals(".corp.com", app.getEntity("WebModule").getEntity("orion-web-app")
            .getEntity("session-tracking").getValueAsString("cookie-domain"));
        SMIEntity http = child(after, "web-site", "protocol", "http");
        assertEquals("8100", http.getValueAsString("port"));
        assertEquals("[PORTAL]", values(http, "web-app", "name").toString());
        assertFalse(values(child(after, "web-site", "protocol", "https"), "web-app", "root").isEmpty());
    }
}
