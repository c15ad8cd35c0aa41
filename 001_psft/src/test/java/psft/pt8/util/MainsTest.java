package psft.pt8.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The mains of the util package, run as the README starts them. */
public class MainsTest {

	interface Main {
		void run() throws Exception;
	}

	static String out(Main main) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(saved);
		}
		return buf.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	public void piaUrlSelfTestPasses() throws Exception {
		assertEquals("Test returning true", out(() -> PIAURL.main(new String[0])).trim());
	}

	@Test
	public void jsr168UrlGetsAnInstanceIdAfterThePortletName() throws Exception {
		String out = out(() -> JSR168URL.main(new String[0]));
		assertTrue(out, out.contains("REG=http://portal.example:8081/jsr/Hello%20World?test=test\n"));
		assertTrue(out, out.contains("ADJUST to 2:::http://portal.example:8081/jsr/Hello%20World.I_2.W_normal.M_view.U_render?test=test\n"));
	}

	@Test
	public void stateBlobCloneKeepsItsOwnCopyOfTheData() throws Exception {
		String out = out(() -> JBStateBlob.main(new String[0]));
		assertTrue(out, out.contains("FIRST2 =LANG=\nSTATENUM=10\nPSBYTEINPUTSTREAM= this is a test"));
		assertTrue(out, out.contains("AFTERCLONE2=LANG=\nSTATENUM=20\nPSBYTEINPUTSTREAM=HEllo this is a test"));
	}

	@Test
	public void domainMonitorPrintsTheConnectionCounts() throws Exception {
		String out = out(() -> PerfDomainMonitor.main(new String[] { "netstat" }));
		assertTrue(out, out.matches("CLOSE_WAIT: \\d+\nTIME_WAIT: \\d+\nESTABLISHED: \\d+\n"));
	}
}
