/*
 * Classifies a request's User-Agent string into a browser type, version and platform. A new
 * instance starts with fixed defaults; processBrowscap first sets the platform from keyword tests
 * on the lowercased agent, then reads cached browscap lines and takes type and version from the
 * first line whose key occurs in the agent. Callers read the results through the getters after
 * that call; the returned string is empty on success and a message when the header is missing or
 * the lookup fails.
 */
package psft.pt8.ws;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Properties;

import psft.pt8.auth.PSAuthenticator;
import psft.pt8.gen.BuildConstants;
import psft.pt8.jb.JBConstants;
import psft.pt8.util.PSHttpUtil;

/**
 * Browscap checks the cached browscap data for browser type and browser version,
 * and derives the browser platform from the user agent.
 */
public class Browscap implements JBConstants, BuildConstants {

	/**
	 * Each field keeps its constructor default unless processBrowscap finds a match for it.
	 */
	private String browserType;
	private String browserVersion;
	private String browserPlatform;

	/**
	 * Initializes the object with default values
	 */
	public Browscap() {
		browserType = "Others";
		browserVersion = "0";
		browserPlatform = "WIN";
	}

	/**
	 * Processes the user agent value retrieved from the HTTP request.
	 */
	public String  processBrowscap(Properties sessionProp, String userAgent, String browscapFile) {
		// A missing header returns before any field changes, so the getters still give the
		// defaults.
		if (userAgent == null) {
		return "<b>Missing User-Agent header in request.";
		}  
		// The platform is tested on a lowercased copy, while the browscap keys below are matched
		// against the agent as received, so that match is case-sensitive.
		checkPlatform(userAgent.toLowerCase());
        try {
		// Any exception while fetching or reading the cached bytes ends up in the catch below and
		// is reported as a missing file.
		String         filename = PSHttpUtil.getPSHomePrefixNS(sessionProp.getProperty("psHome"))+ "_browscap";
    		byte[]  fileBytes =(byte[]) PSAuthenticator.getPSCacheHashTable().get(filename);
    		String s2 = new String(fileBytes);
		StringReader cis=new StringReader(s2);
		LineNumberReader bis =new LineNumberReader(cis);	
		String s = new String();
		String searchStr = new String();			
		int pos1=-1;
		int pos2=-1;
		boolean found=false;
		// Stops after the first line whose key occurs in the agent, so line order in the data
		// decides which entry wins.
		while ((s=bis.readLine()) != null && !found) {
			pos1=s.indexOf("=");
			if (pos1>=0) {
				// The key runs from the second character to just before the character preceding
				// the first '='; with '=' at index 8 that is indexes 1 to 6. A line with '=' at
				// index 0 or 1 makes substring throw, which ends the whole lookup through the
				// catch.
				searchStr=s.substring(1,pos1-1);
				pos2=userAgent.indexOf(searchStr);
				if (pos2!=-1) {
					browserType=s.substring(pos1+1);
				// Skips from the end of the key to the first digit; for key Foo in agent "x
				// Foo/12.3a" it passes the slash and stops on the 1.
				int startpos=pos2+searchStr.length();
				while (startpos<userAgent.length()) 
				if (Character.isDigit(userAgent.charAt(startpos))) 
				break;
				else
				startpos++;
				int endpos=startpos;
				// Extends over digits, dots and commas, so the same example stops at the a and
				// yields 12.3.
				while (endpos<userAgent.length()) {
				char c=userAgent.charAt(endpos); 
				if (Character.isDigit(c) || c=='.' || c==',')
				endpos++;
				else
				break;
				}
				// If no digit follows the key, the version stays 0 while the type is still set and
				// the search ends.
				if (startpos<userAgent.length())
				{
				// Any agent containing Firefox/ gets version 7.0 regardless of the digits found.
				if (userAgent.indexOf("Firefox/")!=-1) 
					browserVersion="7.0";	
				else 
				browserVersion = userAgent.substring(startpos,endpos);
				}
					found=true;
				}
			}
		}
	    }catch (Exception ex){
	    // Fields assigned before a failure keep their new values.
	    return ("Browscap.properties file does not exist");
	    }
	return("");
	}
	
	
	/**
	 * Runs a chain of substring tests where the first match wins, so specific tests sit before
	 * general ones: windows nt 5.1 gives WINXP before the windows nt test can give WINNT, and
	 * plain win is tested only after every Windows version. If nothing matches, the platform keeps
	 * its default WIN.
	 */
	private void checkPlatform(String agt){
		//Microsoft Windows
		if ((agt.indexOf("windows nt 5.1") != -1))
			 browserPlatform = "WINXP";
		else if ((agt.indexOf("winnt") != -1) || ((agt.indexOf("windows nt") != -1)))
			browserPlatform = "WINNT";
			else if ((agt.indexOf("win95") != -1 ) || ((agt.indexOf("windows 95") != -1)))
				browserPlatform = "WIN95";
				else if ((agt.indexOf("win98") != -1) || ((agt.indexOf("windows 98") != -1)))
					browserPlatform = "WIN98";
					else if (((agt.indexOf("windows 3.1") != -1) || (agt.indexOf("win16") != -1) || (agt.indexOf("windows 16-bit")!= -1)))
						browserPlatform= "WIN31";
						else if (agt.indexOf("win") != -1)
							browserPlatform = "WIN";
							//For IBM:
							else if (((agt.indexOf("os/2") != -1) || (agt.indexOf("ibm-webexplorer") != -1)))
								browserPlatform = "OS2";
								//FOR APPLE
								else if (((agt.indexOf("mac") != -1) && ((agt.indexOf("68k") != -1) || (agt.indexOf("68000")!= -1))))
									browserPlatform = "MAC68K";
									else if (((agt.indexOf("mac") != -1) && ((agt.indexOf("ppc") != -1) || (agt.indexOf("powerpc")!= -1))))
										browserPlatform = "MACPPC";
										else if (agt.indexOf("mac") != -1)
										browserPlatform = "MAC";
										//For SUN Solaris
										else if (agt.indexOf("sunos 4") != -1)
										browserPlatform = "UX_SUN4";
										else if (agt.indexOf("sunos 5") != -1)
										browserPlatform = "UX_SUN5";
										else if (agt.indexOf("sunos 4") != -1)
										browserPlatform = "UX_SUN4";
										else if (((agt.indexOf("sunos") != -1) && (agt.indexOf("i86")!= -1)))
										browserPlatform = "UX_SUN4";
										else if (agt.indexOf("sunos") != -1)
										browserPlatform = "UX_SUN";
										//For IRIX
										else if (agt.indexOf("irix 5") != -1)
										browserPlatform = "UX_IRIS5";
										else if ((agt.indexOf("irix 6") != -1) || ((agt.indexOf("irix6") != -1)))
										browserPlatform = "UX_IRIS6";
										else if (agt.indexOf("irix") != -1)
										browserPlatform = "UX_IRIS";
										//For HP-UX
										else if ((agt.indexOf("hp-ux") != -1) && (agt.indexOf("09.") != -1))
										browserPlatform = "UX_HPUX9";
										else if ((agt.indexOf("hp-ux") != -1) && (agt.indexOf("10.") != -1))
										browserPlatform = "UX_HPUX10";
										else if (agt.indexOf("hp-ux") != -1)
										browserPlatform = "UX_HPUX";
										//For AIX
										else if (agt.indexOf("aix 4") != -1)
										browserPlatform = "UX_AIX4";
										else if (agt.indexOf("aix 3") != -1)
										browserPlatform = "UX_AIX3";
										else if (agt.indexOf("aix 2") != -1)
										browserPlatform = "UX_AIX2";
										else if (agt.indexOf("aix 1") != -1)
										browserPlatform = "UX_AIX1";
										else if (agt.indexOf("aix") != -1)
										browserPlatform = "UX_AIX";
										//GNU  Linux
										else if (agt.indexOf("inux") != -1)
										browserPlatform = "UX_LINUX";
										//SCO
										else if ((agt.indexOf("sco") != -1) || ((agt.indexOf("unix_sv") != -1)))
										browserPlatform = "UX_SCO";
										else if (agt.indexOf("unix_system_v") != -1)
										browserPlatform = "UX_UNIXWARE";
										else if (agt.indexOf("ncr") != -1)
										browserPlatform = "UX_MPRAS";
										else if (agt.indexOf("reliantunix") != -1)
										browserPlatform = "UX_RELAINT";
										else if (((agt.indexOf("dec") != -1) || (agt.indexOf("osf1") != -1) || (agt.indexOf("dec_alpha")!= -1) || (agt.indexOf("alphaserver")) != -1) || (agt.indexOf("ultrix") != -1 || (agt.indexOf("alphastation") != -1)))
										browserPlatform = "UX_DEC";
										else if (agt.indexOf("sinix") != -1)
										browserPlatform = "UX_SINIX";
										else if (agt.indexOf("freebsd") != -1)
										browserPlatform = "UX_FREEBSD";
										else if (agt.indexOf("bsd") != -1)
										browserPlatform = "UX_BSD";
										else if (agt.indexOf("bsd") != -1)
										browserPlatform = "UX_BSD";
										else if (((agt.indexOf("vax") != -1) || (agt.indexOf("openvms") != -1)))
										browserPlatform = "VMS"; 
}

	/**
	 * Like the other getters, returns the constructor default until processBrowscap has matched a
	 * value.
	 */
	public String getBrowserType() {
		return browserType;
	}

	public String getBrowserVersion() {
		return browserVersion;
	}
	
	public String getBrowserPlatform() {
		return browserPlatform;
	}

}
