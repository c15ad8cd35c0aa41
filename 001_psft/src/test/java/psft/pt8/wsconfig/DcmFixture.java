package psft.pt8.wsconfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An Oracle home for the DCM and OPMN stand-ins: OC4J instance "psft" (pid 4242) mounted at /ps on
 * an http host 8000 and an SSL host 8443, a host 9000 left by a removed instance "gone", the
 * PORTAL_APP application with cookie domain .example.com and its ajp13/http/https web-sites.
 */
public class DcmFixture {

    public static File create(File home) throws IOException {
        String root = home.getAbsolutePath() + "/Apache/Apache";
        String mount = "<values name=\"Oc4jMount\"><value>/ps/* psft</value></values>";
        String xml = "<dcm><ApacheMainServer ThreadsPerChild=\"100\"><ApacheVirtualHost Oc4jMountCopy=\"on\"/>"
            + "<IfModuleOC4J ServerRoot=\"&quot;" + root + "&quot;\" Location=\"" + root + "/conf/mod_oc4j.conf\">"
            + "<values name=\"Oc4jMount\"><value>/ps/* psft</value><value>/j2ee/* home</value></values>"
            + "<Listen PortNo=\"8000\"/><Listen PortNo=\"8443\"/><Listen PortNo=\"9000\"/>"
            + "<ApacheVirtualHost VHPort=\"8000\" ServerName=\"localhost\">" + mount + "</ApacheVirtualHost>"
            + "<ApacheVirtualHost VHPort=\"8443\" ServerName=\"localhost\">" + mount
            + "<IfDefine Name=\"SSL\" SSLEngine=\"on\"/></ApacheVirtualHost>"
            + "<ApacheVirtualHost VHPort=\"9000\" ServerName=\"localhost\">"
            + "<values name=\"Oc4jMount\"><value>/old/* gone</value></values></ApacheVirtualHost>"
            + "</IfModuleOC4J></ApacheMainServer>"
            + "<opmn><process-manager><ias-instance><ias-component id=\"OC4J\">"
            + "<process-type id=\"psft\"><module-data><category id=\"start-parameters\">"
            + "<data id=\"java-options\" value=\"-Xmx512m\"/></category></module-data></process-type>"
            + "<process-type id=\"home\"/></ias-component></ias-instance></process-manager></opmn>"
            + "<application applicationName=\"PORTAL_APP\" OC4J_INSTANCE_ID=\"psft\"><orion-application/>"
            + "<WebModule webModuleName=\"PORTAL\"><orion-web-app><session-tracking cookie-domain=\".example.com\"/>"
            + "</orion-web-app></WebModule></application>"
            + "<web-site OC4J_INSTANCE_ID=\"psft\" protocol=\"ajp13\">"
            + "<web-app name=\"PORTAL\" application=\"PORTAL_APP\" load-on-startup=\"true\" root=\"/\"/></web-site>"
            + "<web-site OC4J_INSTANCE_ID=\"psft\" protocol=\"http\"/><web-site OC4J_INSTANCE_ID=\"psft\" protocol=\"https\"/>"
            + "</dcm>";
        write(new File(home, "dcm.xml"), xml);
        write(new File(home, "opmn.properties"), "OC4J/home=4243\nOC4J/psft=4242\n");
        return home;
    }

    private static void write(File f, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
