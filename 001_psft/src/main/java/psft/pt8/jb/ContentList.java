package psft.pt8.jb;

import java.io.IOException;
import java.util.Vector;

/**
 * The content entries (images, charts, style sheets, scripts, html) a page reply names, in
 * reply order. Works like a Vector of ContentEntry; an entry equal to one already listed is
 * not added twice.
 */
public class ContentList extends Vector {

	public ContentList(int capacity)
	{
		super(capacity > 0 ? capacity : 10);
	}

	/**
	 * Adds the entry unless an equal entry (same name, language, form, keys and version) is
	 * already in the list.
	 */
	public synchronized void addEntry(ContentEntry entry)
	{
		if (!contains(entry))
			addElement(entry);
	}

	/**
	 * Deletes the file of every entry from dir and empties the list.
	 */
	public synchronized void deleteEntries(String dir)
	{
		for (int i = 0; i < size(); i++)
		{
			try
			{
				((ContentEntry) elementAt(i)).deleteEntry(dir);
			}
			catch (IOException e)
			{
				// a file that cannot be deleted is left behind
			}
		}
		removeAllElements();
	}
}
