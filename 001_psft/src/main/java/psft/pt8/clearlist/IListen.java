package psft.pt8.clearlist;

/**
 * Listener of a MgrRepository: told when the application server clears one cached object or
 * everything.
 */
public interface IListen
{
	void MgrChanged(IMgrKey mgr);

	void BulkChange();
}
