package psft.pt8.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LoadDefaults on the sample report shipped in src/main/resources/samples. */
public class LoadDefaultsTest {

	private static final String REPORT = "src/main/resources/samples/pswebprofdef.rpt";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String run(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream to = new PrintStream(buf, true);
		System.setOut(to);
		System.setErr(to);
		try {
			LoadDefaults.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void reportBecomesTheDefaultsSourceOrSqlUpdates() throws Exception {
		File java = new File(tmp.getRoot(), "WebProfileDefaults.java");
		assertTrue(run("-i " + REPORT, "-o " + java).contains("Number of defaults set: 5"));
		String src = read(java);
		assertTrue(src, src.contains(" new Transformer(\"ALLOWUNREGCONTENT\",    \"AllowUnRegisteredContent\",     \"true\",  stdBool)"));
		assertTrue(src, src.contains(",new Transformer(\"DESCR\",    \"DESCR_IN_DB\",     \"Installation defaults\",  std)"));
		assertTrue(src, src.contains(",new Transformer(\"ENABLETRACE\",    \"enableTrace\",     \"false\",  stdBool)"));

		File sql = new File(tmp.getRoot(), "pswebprofdef.sql");
		run("-db", "-i " + REPORT, "-o " + sql);
		assertTrue(read(sql).startsWith("update PSWEBPROFDEF set STRATEGY='stdBool' where PROPERTYNAME='ALLOWUNREGCONTENT';"));
		assertEquals(5, read(sql).split("\n").length);
	}

	@Test
	public void reportWhoseRowCountDisagreesIsRefused() throws Exception {
		File bad = tmp.newFile("bad.rpt");
		Files.write(bad.toPath(), read(new File(REPORT)).replace("(5 row(s)", "(4 row(s)").getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "out.java");
		try {
			run("-i " + bad, "-o " + out);
			fail("a refused report ends the run with an error");
		} catch (RuntimeException x) {
			assertTrue(x.toString(), x.getCause().getMessage().contains("Mismatch on row count: 5 != 4"));
		}
		assertFalse(out.exists());
	}
}
