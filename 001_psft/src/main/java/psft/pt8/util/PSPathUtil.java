package psft.pt8.util;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * PSPathUtil takes a relative path within a PIA or Portal Environment
 * and parses out the following parts:
 *   PSHome
 *   Portal
 *      may be null (PIA URL contains no portal in relative path)
 *   Node
 *      may be null
 *   ContentType
 *      may be null if Node is null
 *      c = Component
 *      l = Life Event
 *      s = Simple Script
 *      w = Worklist
 *      f = File
 *      q = Query
 *      t = Template (Portal Only) 
 *      h = Homepage (Portal Only)
 *      e = External URL (Portal Only)
 *      j = JSR168 Portlet (JSR168 Only)
 *   Content ID
 * 
 * The class has a number of getAttribute methods for retrieving the
 * parts.
 * 
 * The class also recognizes the URL type between the following:
 * - URL from psc
 * - URL from psp
 * - URL from JSR
 */

public class PSPathUtil implements Serializable
{
  //content type and node types
  public static int NONE         = -1;
  public static int COMPONENT    = 0;
  public static int SCRIPT       = 1;
  public static int WORKLIST     = 2;
  public static int FILE         = 3;
  public static int TEMPLATE     = 4;
  public static int HOMEPAGE     = 5;
  public static int EXTERNAL     = 6;
  public static int LIFEEVENT    = 7;
  public static int QUERY        = 8;
  public static int JSR168       = 9;
  public static int PSC          = 100;
  public static int PSP          = 101;
  public static int JSR          = 102;



  private String m_strPSHome        = null;
  private String m_strPortal        = null;
  private String m_strNode          = null;
  private String m_strContentType   = null;
  private String m_strContentID     = null;

  int             m_eNodeType        = NONE;
  int             m_eContentType     = NONE;

  /**
   * Parses the given relative path.
   */
  public PSPathUtil(String strPath)
  {
   if(strPath == null || strPath.length() == 0)
      return;

   StringTokenizer tokenizer = new StringTokenizer(strPath,"/",false);

   int nToken = 0;
   if(tokenizer.hasMoreTokens())
      m_strPSHome = tokenizer.nextToken();

   if(tokenizer.hasMoreTokens())
      m_strPortal = tokenizer.nextToken();

   if(tokenizer.hasMoreTokens())
      m_strNode = tokenizer.nextToken();

   if(tokenizer.hasMoreTokens())
      m_strContentType = tokenizer.nextToken();

   if(tokenizer.hasMoreTokens())
   {
      m_strContentID = tokenizer.nextToken();
   }

   if(m_strContentType != null)
   {
    if("c".equalsIgnoreCase(m_strContentType))
    {
      m_eContentType = COMPONENT;
      m_eNodeType = PSC;
    }
    else if(m_strContentType.equalsIgnoreCase("s"))
    {
      m_eContentType = SCRIPT;
      m_eNodeType = PSC;
    }
    else if(m_strContentType.equalsIgnoreCase("w"))
    {
      m_eContentType = WORKLIST;
      m_eNodeType = PSC;
    }
    else if(m_strContentType.equalsIgnoreCase("l"))
    {
      m_eContentType = LIFEEVENT;
      m_eNodeType = PSC;
    }
    else if(m_strContentType.equalsIgnoreCase("f"))
    {
      m_eContentType = FILE;
      m_eNodeType = PSC;
    }
    else if(m_strContentType.equalsIgnoreCase("t"))
    {
      m_eContentType = TEMPLATE;
      m_eNodeType = PSP;
    }
    else if(m_strContentType.equalsIgnoreCase("h"))
    {
      m_eContentType = HOMEPAGE;
      m_eNodeType = PSP;
    }
    else if(m_strContentType.equalsIgnoreCase("e"))
    {
      m_eContentType = EXTERNAL;
      m_eNodeType = PSP;
    }
    else if(m_strContentType.equalsIgnoreCase("q"))
    {
      m_eContentType = QUERY;
      m_eNodeType = PSC;
    }
    else if(m_strContentType.equalsIgnoreCase("j"))
    {
      m_eContentType = JSR168;
      m_eNodeType = JSR;
    }
   }
  }
  
  public String getPSHome() { return m_strPSHome; }
  
  /**
   * removes _<number> suffix from PSHome string
   */
  public static String cleanupPsHome(String strPsHome){
	if(strPsHome == null) {
		return null;
	}
    String[] arr = getArray(strPsHome, "_");
    if(arr == null || arr.length == 1) {
    	return strPsHome;
    }
    String rtnStr = "";
    String delim = "_";
    try {
    	Integer.parseInt(arr[arr.length-1]);
    } catch(NumberFormatException nfe) {
    	return strPsHome;
    }
    for(int i=0; i<arr.length-1; i++) {
    	if(i == arr.length-2){
    		delim = "";
    	}
    	rtnStr += arr[i] + delim;
    }
    return rtnStr;
  }
  public static final String[] getArray(String str, String delim){
    if( str == null || "".equals(str)){
      return null;
    }
    StringTokenizer st = new StringTokenizer(str, delim);
    String[] arr = new String[st.countTokens()];
    for( int i= 0; i< arr.length; i++ ) {
      arr[i] = st.nextToken();
    }
    return arr;
  }

  public String getPortal() { return m_strPortal; }
  public String getNode() { return m_strNode; }
  public String getContentTypeString() { return m_strContentType; }
  public String getContentID() { return m_strContentID; }
  public int getContentType() { return m_eContentType; }
  public int getNodeType() { return m_eNodeType; }
}
