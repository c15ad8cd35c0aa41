/*
 * Converts a cookie-rules record stream into an XML "cookierules" document with one cookie element
 * per record. Each element has a secure attribute, an optional proxied attribute, optional forward
 * and block domains and a delete_on_logout flag. When the leading count is 7, the result is cached
 * under "svc_" + siteName + "_" + stream id and returned. For any other count a fixed default
 * document is returned and that same cache entry is removed.
 */
package psft.pt8.auth;

import java.io.IOException;
import java.util.Properties;

import psft.pt8.net.ReadStream;

public class StreamDeserializercookierules implements StreamDeserializer
{

    public Object deserialize(ReadStream strm, PSCacheHashTable psCache, String siteName) throws IOException
    {
        String bufStr = null;
        String atDomain = "";
        Object o = psCache.get(siteName + "_" + "config_prop");
        if (o instanceof Properties)
        {
            Properties config = (Properties) o;
            atDomain = config.getProperty("AuthTokenDomain", "");
        }
        String strmId = strm.getId();
        // Only a count of exactly 7 starts the rules. After each record the integer is read again,
        // and any non-zero value continues the loop while zero ends it.
        int pairCount = strm.getInt();
        if (pairCount==7)
        {
            Object oldRules = psCache.get(siteName + "_" + strmId);
            // estimate size for buffer initialization
            int len = 2500;
            // Buffer sizing: 2500 chars by default, or the earlier cached length plus 500 when
            // that length exceeds 2500, so 4000 gives 4500.
            if (oldRules != null)
            {
                int sz = oldRules.toString().length();
                if (sz > len)
                {
                    len = 500 + sz ; // pad the previous size by a fixed amount
                }
            }
            StringBuffer buf = new StringBuffer (len);
            buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            buf.append("<cookierules>\n");
            while (pairCount != 0)
            {
                // the first four fields and every other field after them are unused
                strm.getString();
                strm.getString();
                strm.getString();
                strm.getString();
                // Each record consumes fifteen strings. The used ones sit at positions 5, 7, 9,
                // 11, 13 and 15 (name, forward domain, blocked domain, delete-on-logout, proxied,
                // secure), so the reads must keep this order.
                String cookieruleName = strm.getString();
                strm.getString();
                String cookieruleForwardToProxy = strm.getString();
                strm.getString();
                String cookieruleBlockedName = strm.getString();
                strm.getString();
                // The three flag values go through GetWebProfileSvc.valueFromPT before use, while
                // the name and the two domains are written as read.
                String cookieruleDeleteOnLoc = GetWebProfileSvc.valueFromPT( strm.getString() );
                strm.getString();
                String cookieruleProxiedState = GetWebProfileSvc.valueFromPT( strm.getString() );
                strm.getString();
                String cookieruleSecureState = GetWebProfileSvc.valueFromPT( strm.getString() );
                
                buf.append("<cookie name=\"");
                buf.append(cookieruleName);
                buf.append("\" ");
                
                buf.append( "secure=\"" );
                buf.append( cookieruleSecureState );
                buf.append( "\"" );
                
                // An empty proxied value omits the attribute. The proxied branch closes the start
                // tag without a trailing newline, the other with one.
                if (cookieruleProxiedState.length()>0)
                {
                    buf.append(" proxied=\"" );
                    buf.append(cookieruleProxiedState);
                    buf.append("\" >");    
                }
                else
                {
                    buf.append(" >\n");
                }
                // Empty forward or block domains produce no child element, so a record with both
                // empty yields only the delete_on_logout child.
                if (cookieruleForwardToProxy.length()>0)
                {
                    buf.append("<forward domain=\"");
                    buf.append(cookieruleForwardToProxy);
                    buf.append("\" />\n");
                }
                if (cookieruleBlockedName.length()>0)
                {
                    buf.append("<block domain=\"");
                    buf.append(cookieruleBlockedName);
                    buf.append("\" />\n");
                }
                
                buf.append( "<delete_on_logout delete=\"");
                buf.append( cookieruleDeleteOnLoc );
                buf.append( "\" />\n" );
               
                buf.append("</cookie>\n");
                pairCount = strm.getInt();
            }
            buf.append("</cookierules>");
            bufStr = buf.toString();
            // cache the rules under the svc_ key
            psCache.put("svc_"+siteName+"_"+strmId, bufStr);
            return bufStr;
        }
        else
        {
        	// Counts of zero or less take the default path silently; only a positive count other
        	// than 7 prints the warning.
        	if (pairCount>0)
            	System.err.println("ASSUMPTION VIOLATED: cookierules.xml expects 7 fields");
            // Default settings when no rules are received
            bufStr = 
            		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
                    "<cookierules>"+
                    "<cookie name=\"*\" secure=\"false\" >"+
                    "<forward domain=\"*%AuthTokenDomain\" />"+
                    "<delete_on_logout delete=\"false\" />"+
                    "</cookie>"+
                    "<cookie name=\"JServSessionId*\" secure=\"false\" proxied=\"true\" >"+
                    "<delete_on_logout delete=\"true\" />"+
                    "</cookie>"+
                    "<cookie name=\"*PSJSESSIONID*\" secure=\"false\" >"+
                    "<delete_on_logout delete=\"true\" />"+
                    "</cookie>"+
                    "<cookie name=\"*WebLogicSession*\" secure=\"false\" >"+
                    "<delete_on_logout delete=\"true\" />"+
                    "</cookie>"+
                    "</cookierules>";
            // drop the cache entry under the svc_ key
            psCache.remove ("svc_"+siteName+"_"+strmId);
            // Because the svc_ entry is removed before the defaults are returned, a later lookup
            // under that key finds no rules from an earlier stream.
            return bufStr;
        }
    }
}
