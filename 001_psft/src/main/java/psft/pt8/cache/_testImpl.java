/*
 * A TimerTask that, on each run, serializes the caches for ids "0" through "24" from a
 * PersistentHashMap to TestImpl.ser, writing each id string before its cache.
 */
package psft.pt8.cache;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.TimerTask;

//test impl for persisting cache impl object to fs in a repeatable manner
class _testImpl extends TimerTask
{

	PersistentHashMap hm;
 
	public _testImpl(PersistentHashMap hm)
	{
		this.hm = hm;
	}

	public void run()
	{
		try
		{

			for (int i = 0; i < 25; i++)
			{
				Cache o = hm.getCache(String.valueOf(i));
				// Each pass opens the file afresh, so its earlier contents are replaced.
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("TestImpl.ser"));
				try
				{
					out.writeUTF(String.valueOf(i));
					out.writeObject(o);
					out.flush();
				} finally
				{
					out.close();
				}
			}
		} catch (Exception e)
		{
			// Any exception ends the remaining passes and is printed to standard output.
			e.printStackTrace(System.out);
		}

	}
}
