/*
 * Turns a browser-properties record stream into an XML "useragents" document, one useragent
 * element per record carrying a single CacheHomePage property. The result is stored in the cache
 * under siteName + "_" + stream id and returned. When the leading count is not 4, a built-in
 * document for five user agents is stored and returned instead. A warning goes to stderr only if
 * that count was positive.
 */
package psft.pt8.auth;

import java.io.IOException;

import psft.pt8.net.ReadStream;

public class StreamDeserializerbrowserprops implements StreamDeserializer
{

    public Object deserialize(ReadStream strm, PSCacheHashTable psCache, String siteName) throws IOException
    {
        String bufStr = null;
        String strmId = strm.getId();
        // This first integer selects the format, since 4 means records follow. It is then re-read
        // after each record as the loop's continuation flag.
        int pairCount = strm.getInt();
        if (pairCount == 4)
        {
            Object oldRules = psCache.get(siteName + "_" + strmId);
            // estimate size for buffer initialization
            int len = 2500;
            // Sizing example: with no earlier entry the buffer starts at 2500 chars, a cached
            // document of 3000 chars gives 3500, and one of 1200 stays at 2500.
            if (oldRules != null)
            {
                int sz = oldRules.toString().length();
                if (sz > len)
                {
                    len = 500 + sz; // pad the previous size by a fixed amount
                }
            }
            StringBuffer buf = new StringBuffer(len);
            buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            buf.append("<useragents>\n"); // keep using plural tag
            while (pairCount != 0)
            {
                // Each record consumes nine strings in a fixed order, and only the seventh (the
                // id) and the ninth (the cache-home-page value) reach the output. The unused reads
                // must stay so the stream position is right for the next field.
                String reserved1 = strm.getString();
                String reserved2 = strm.getString();
                String reserved3 = strm.getString();
                String reserved4 = strm.getString();
                String reserved5 = strm.getString();
                String reserved6 = strm.getString();
                String id = strm.getString();
                buf.append("<useragent id=\"");
                buf.append(id);
                buf.append("\" >\n");
                
                String dummy = strm.getString(); // UA string unused
                buf.append("<property name=\"");
                buf.append("CacheHomePage");
                buf.append("\" value=\"");
                String cacheHomePage = strm.getString();
                // The raw stream value passes through GetWebProfileSvc.valueFromPT before it is
                // written as the attribute value; the id is written as read.
                cacheHomePage = GetWebProfileSvc.valueFromPT( cacheHomePage );
                buf.append(cacheHomePage);
                buf.append("\" />\n");
                buf.append("</useragent>\n");

                // Any non-zero integer starts another nine-string record; only zero ends the list.
                pairCount = strm.getInt();
            }
            buf.append("</useragents>");
            bufStr = buf.toString();
        }
        else
        {
            // Counts of zero or less take the default path silently; only a positive count other
            // than 4 is reported.
            if (pairCount>0)
            	System.err.println("ASSUMPTION VIOLATED: browserprops.xml expects 4 fields");
            // Default settings when no rules are received
            bufStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
                          "<useragents>"+
                          "<!-- IE 5.01 on NT-->"+
                          "<useragent id=\"Mozilla/4.0 (compatible; MSIE 5.01; Windows NT; DigExt)\">"+
                          "<property name=\"CacheHomePage\" value=\"true\" />"+
                          "</useragent>"+
                          "<!-- IE 5.0 on Macintosh-->"+
                          "<useragent id=\"Mozilla/4.0 (compatible; MSIE 5.0; Mac_PowerPC)\">"+
                          "<property name=\"CacheHomePage\" value=\"true\" />"+
                          "</useragent>"+
                          "<!-- IE 4.5 on Macintosh-->"+
                          "<useragent id=\"Mozilla/4.0 (compatible; MSIE 4.5; Mac_PowerPC)\">"+
                          "<property name=\"CacheHomePage\" value=\"true\" />"+
                          "</useragent>"+
                          "<!--Netscape 4.72 on NT-->"+
                          "<useragent id=\"Mozilla/4.72 [en] (WinNT; I)\">"+
                          "<property name=\"CacheHomePage\" value=\"true\" />"+
                          "</useragent>"+
                          "<!--Netscape 6 on NT-->"+
                          "<useragent id=\"Mozilla/5.0 (Windows; U; WinNT4.0; en-US; m18) Gecko/20001108 Netscape6/6.0\">"+
                          "<property name=\"CacheHomePage\" value=\"true\" />"+
                          "</useragent>"+
                          "</useragents>";
        }
        // Both branches store under the same key, so the next call sees this text when it
        // estimates its buffer size.
        psCache.put(siteName + "_" + strmId, bufStr);
        return bufStr;
    }

}
