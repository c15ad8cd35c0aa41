package psft.pt8.jb;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JBResultAndTextTest
{
	@Test
	public void failedResultCarriesItsTextAsTheLastErrorItem()
	{
		JBResult ok = new JBResult();
		assertTrue(ok.getSucceeded());
		assertEquals(0, ok.getErrorItems().length);

		// PSAuthenticator reads the last item's text ("LOGON_FAILED", "DOWN...")
		JBResult failed = new JBResult("DOWN no server");
		failed.setError("LOGON_FAILED");
		assertFalse(failed.getSucceeded());
		ErrorItem[] items = failed.getErrorItems();
		assertEquals(2, items.length);
		assertEquals("LOGON_FAILED", items[items.length - 1].getText());

		assertEquals("", new PPMResult().getMessage());
		assertEquals("LOGON_FAILED", new PPMResult("LOGON_FAILED").getMessage());
	}

	@Test
	public void commaListsSplitTrimmedAndNamedBindsReplaced()
	{
		HtmlUtil h = new HtmlUtil();
		assertArrayEquals(new String[] {"en-us", "fr", "de"}, h.ToArray(" en-us, fr,,de "));
		assertEquals(0, h.ToArray(null).length);

		assertEquals("a1b1<%=Y%>", h.replaceNamedBindString("a<%=X%>b<%=X%><%=Y%>", "X", "1"));
		assertEquals("ab", h.replaceNamedBindString("a<%=X%>b", "X", null));
	}

	@Test
	public void contentListKeepsOneOfEqualEntriesAndDeletesTheirFiles() throws Exception
	{
		File dir = Files.createTempDirectory("charts").toFile();
		String d = dir.getPath();
		ContentList list = new ContentList(2);
		ContentEntry chart = new ContentEntry("CH1", "ENG", "", 3, "GIF", 0, d, d, d, d, 7, "", new byte[] {1, 2}, null, false);
		list.addEntry(chart);
		list.addEntry(new ContentEntry("CH1", "ENG", "", 3, "GIF", 0, d, d, d, d, 7, "", new byte[] {1, 2}, null, false));
		list.addEntry(new ContentEntry("CH1", "ENG", "", 4, "GIF", 0, d, d, d, d, 7, "", new byte[] {1, 2}, null, false));
		assertEquals(2, list.size());

		chart.writeEntry(d, false, 3, chart.imageData, null);
		File written = new File(dir, chart.getFileName());
		assertTrue(written.exists());
		list.deleteEntries(d);
		assertFalse(written.exists());
		assertEquals(0, list.size());
	}
}
