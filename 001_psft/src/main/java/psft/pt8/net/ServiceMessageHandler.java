package psft.pt8.net;

import java.io.IOException;

/**
 * Receives the SMM message frames of a reply (type = the part after "SMM.", e.g. "Text",
 * "Catalog"); returns whether the message was handled.
 */
public interface ServiceMessageHandler
{
	boolean messageReceived(String type, ReadFrame frame, NetService svc) throws IOException;
}
