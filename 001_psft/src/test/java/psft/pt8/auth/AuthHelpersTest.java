package psft.pt8.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import psft.pt8.cache.id.AppServerCacheId;

public class AuthHelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storedCredentialsAreDecodedAndPlainOnesKept() throws Exception {
		File dir = tmp.getRoot();
		try (Writer w = new FileWriter(new File(dir, "configuration.properties"))) {
			// "{B64}" + base64 of "secret"
			w.write("WebPassword={B64}c2VjcmV0\nWebUserId=WEBUSER\nWebProfile=dev\n");
		}
		Properties cfg = new Properties();
		new PSCacheHashTable(new Hashtable()).readConfigFile(cfg, dir.getPath());
		assertEquals("secret", cfg.getProperty("WebPassword"));
		assertEquals("WEBUSER", cfg.getProperty("WebUserId"));
		assertEquals("DEV", cfg.getProperty("WebProfile"));
	}

	@Test
	public void tokenTextThatIsNotBase64IsRefused() throws Exception {
		try {
			PSAuthenticator.getIdFromTokenValue("not*base64");
			fail("token accepted");
		} catch (IOException expected) {
		}
	}

	@Test
	public void appServerMapFollowsSitesOfEachServerInTheList() {
		AppServerToSiteNameMap map = new AppServerToSiteNameMap();
		map.putSiteNameForAppServer("//127.0.0.1:9000,//127.0.0.1:9010", "ps");
		map.putSiteNameForAppServer("//127.0.0.1:9000", "hr");
		assertEquals("[ps, hr]", map.getSiteListForAppServer(new AppServerCacheId("127.0.0.1:9000")).toString());
		map.siteRemoved("ps");
		assertNull(map.getSiteListForAppServer(new AppServerCacheId("127.0.0.1:9010")));
		assertEquals("[hr]", map.getSiteListForAppServer(new AppServerCacheId("//127.0.0.1:9000")).toString());
	}
}
