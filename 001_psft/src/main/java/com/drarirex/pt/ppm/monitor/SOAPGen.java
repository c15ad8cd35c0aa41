/*
 * Static methods that write SOAP-style XML messages to a PrintWriter. header opens Envelope,
 * Header (with the version) and Body, and footer closes Body and Envelope, so each message method
 * writes its element between one call of each. response and rootObject write their own envelope
 * with no Header. objectDescriptionSet and notificationSet leave the markup of each item to that
 * item's own writePPMI.
 */
package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.common.IData;
import com.drarirex.pt.ppm.monitor.jb.ObjectDescription;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
*  PPMI Data formatter.
**/
public class SOAPGen
{
	/**
	 * Written into the omiHeader of every envelope that header opens.
	 */
	private static String version = "1.0";
	
	/**
	 * Leaves Body open, so a call to footer must follow once the body content is written.
	 */
	public static void header( PrintWriter os )
	{
		os.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		os.println("<Envelope xmlns=\"http://schemas.xmlsoaporg.org/soap/envelope/\">");
		os.println("<Header>");
		os.println("<omiHeader xmlns=\"urn:omi-org:api\">");
		os.println("<version>" + version + "</version>");
		os.println("</omiHeader>");
		os.println("</Header>");
		os.println("<Body>");
	}
	
	public static void footer( PrintWriter os )
	{
		os.println("</Body>");
		os.println("</Envelope>");
	}
	
	public static void requestCollatorSet( PrintWriter os )
	{
		header(os);
		os.println("<requestCollatorSet xmlns=\"urn:omi-org:api\">");
		os.println("</requestCollatorSet> ");
		footer(os);		
	}
		
	/**
	 * l and g are printed exactly as given. startSerial is always 0, and batch fills maxBatch.
	 */
	public static void registerNotificationListener( PrintWriter os, String l, String g, int batch )
	{
		header(os);
		os.println( "<registerNotificationListener xmlns=\"urn:omi-org:api\">");
		os.print( "<listener>" );
		os.print( l );
		os.println( "</listener>" );
		os.print( "<startSerial>0</startSerial>\n<maxBatch>" );
		os.print( batch );
		os.println( "</maxBatch>" );
		os.println( "<loadbalance>" );
		os.print( "<groupName>" );
		os.print( g );
		os.println( "</groupName>" );
		os.println( "</loadbalance>" );
		os.println("</registerNotificationListener> ");
		footer(os);
	}

    public static void objectDescriptionSet( PrintWriter os, Collection objectDescriptions )
    {
		header(os);
		os.println( "<objectDescriptionSet>" );
        // A null collection still gives an empty objectDescriptionSet element.
        if ( objectDescriptions != null )
        {
            for ( Iterator i = objectDescriptions.iterator(); i.hasNext(); )
            {
                ObjectDescription o = (ObjectDescription) i.next();
                o.writePPMI( os );
            }
        }
		os.println( "</objectDescriptionSet>" );
		footer(os);
	}
	
    /**
     * data must not be null, and each item must be an IData, or the cast throws
     * ClassCastException.
     */
    public static void notificationSet( PrintWriter os, java.util.List data )
    {
		// A new SimpleDateFormat on each call, since that class is not thread-safe and sharing one
		// across threads could garble timestamps.
		SimpleDateFormat PPMIDate = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS");

		header(os);
		os.println( "<notificationSet>" );
        Iterator i;
        for ( i =  data.iterator(); i.hasNext();  )
        {
            IData e = (IData) i.next ();
            e.writePPMI (os, PPMIDate);
        }
		os.println( "</notificationSet>" );
		footer(os);
	}

	/**
	 * Maps error codes, held as decimal strings, to message text. response looks them up by
	 * converting the int, so 101 becomes "101" and prints "Invalid Session".
	 */
	static HashMap g_errors = new HashMap();
	static
	{
		g_errors.put("10",  "Login Failure");
		g_errors.put("11",  "Object Not Found");
		g_errors.put("20",  "Invalid Object");
		g_errors.put("30",  "Malformed URL");
		g_errors.put("100", "Internal Error");
		g_errors.put("101", "Invalid Session");
		g_errors.put("200", "Invalid Request");
	}


	public static void response( PrintWriter os, int error )
	{
		os.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		os.println("<Envelope xmlns=\"http://schemas.xmlsoaporg.org/soap/envelope/\">");
		os.println("<Body>");
		// 0 means success. A code missing from g_errors still gets an omiError, but print writes
		// "null" as its message.
		if ( error == 0 )
		{
			os.println("<omiSuccess/>");
		}
		else
		{
			os.println("<omiError>");
			os.println("<error number=\"" +  error + "\">");
			os.print("<message>");
			os.print(g_errors.get(""+error));
			os.println("</message>");
			os.println("</error>");
			os.println("</omiError>");
		}
		os.println("</Body>");
		os.println("</Envelope>");
	}


	public static void rootObject( PrintWriter os, String root )
	{
		os.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		os.println("<Envelope xmlns=\"http://schemas.xmlsoaporg.org/soap/envelope/\">");
		os.println("<Body>");
		os.println("<objectName xmlns=\"urn:omi-org:api\">");
		os.print( "omi.wm.Root:name=" );
		os.println( root );
		os.println("</objectName>");
		os.println("</Body>");
		os.println("</Envelope>");
	}


	/**
	 * The hashes come from getMonitorHash and getClientHash. The client hash has the form
	 * "ids-urls", made of two XOR-combined ints.
	 */
	public static void syncRequest( PrintWriter os, String monitorHash, String clientHash )
	{
		header(os);
		os.println("<syncRequest xmlns=\"urn:omi-org:api\">");
		os.print("<monitorHash>");
		os.print(monitorHash);
		os.println("</monitorHash>");
		os.print("<clientHash>");
		os.print(clientHash);
		os.println("</clientHash>");
		os.println("</syncRequest> ");
		footer(os);
	}



}
