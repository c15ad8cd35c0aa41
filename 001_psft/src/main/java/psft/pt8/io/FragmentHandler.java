package psft.pt8.io;

/**
 * A piece of buffer that can be copied into another buffer: the frame and stream writers append
 * their children (and state blobs) through it.
 */
public interface FragmentHandler
{
	// number of bytes copyTo will write
	int copyToSize();

	// copies copyToSize() bytes into dest starting at offset, without moving any read position
	void copyTo(byte[] dest, int offset);
}
