package psft.pt8.jb;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ContentListTest
{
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
