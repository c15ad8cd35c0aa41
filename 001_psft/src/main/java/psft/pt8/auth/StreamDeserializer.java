package psft.pt8.auth;

import java.io.IOException;

import psft.pt8.net.ReadStream;

/**
 * Reads one named stream of the GetWebProfile reply. GetWebProfileSvc loads the class named
 * "psft.pt8.auth.StreamDeserializer" + stream name; the result is stored in the site's config.
 */
public interface StreamDeserializer
{
	Object deserialize(ReadStream strm, PSCacheHashTable psCache, String siteName) throws IOException;
}
