/*
 * Holds fixed values under one interface: integer codes for API returns, content types, manager
 * types and attachment actions, string codes for attachment outcomes, platform names and commands,
 * plus a default home path, a large version number and a temporary-file extension. Interface
 * fields are implicitly public, static and final, so implementing classes see them unqualified,
 * and callers compile the values in; changing one means rebuilding those callers too.
 */
package psft.pt8.jb;

/**
 * Groups reuse the same integers: MSG_CHECK_AND_SET_OPERATOR, eCRM_CONTTYPE_UNK and MGR_NULL are
 * all 0, so a bare int does not tell which group it came from.
 */
public interface JBConstants {
  
/*
 * Return codes on local and remote API calls.
 */
  public static final int MSG_CHECK_AND_SET_OPERATOR = 0;
/*
 * Return codes for HyperMedia services
 */
  public static final int USINGPANELGROUP = 0x100000;

  // CRM attribute dpcontenttype
  public static final int eCRM_CONTTYPE_UNK        =  0;
  /**
   * The content type codes here are 0, 1, 4 and 7, not a dense range, so they cannot serve as
   * consecutive array indexes.
   */
  public static final int eCRM_CONTTYPE_GRAPHICS  =  1;
  public static final int eCRM_CONTTYPE_HTML      =  4;
  public static final int eCRM_CONTTYPE_CHART =  7;

/*
 * Alternate User Number
 */

  public static final int    CRM_ALTNUM_IC            =  2;
  
/*
 * Valid persistence manager types.
 */

  public static final int    MGR_CRM                = 50;
  public static final int    MGR_SSM                = 51;
  public static final int    MGR_NULL               = 0;
  

  /**
   *  File Attachment related Constants
   */  
  public static final int FILE_ATTACH       =  1;
  /**
   * The four action codes are the consecutive ints 1 to 4, so 0 never matches any of them.
   */
  public static final int FILE_VIEW         =  2;
  public static final int FILE_DELTE        =  3;
  public static final int FILE_DETACH       =  4;

  //Error codes for attachments
  public static final String ATTACHMENT_SUCCESS                  =  "0";
  /**
   * Outcomes are Strings, so compare them with equals; as text "10" and "11" sort before "2", so
   * ordering tests do not follow the numeric order.
   */
  public static final String ATTACHMENT_FAILED                   =  "1";
  public static final String ATTACHMENT_CANCELLED                =  "2";
  public static final String ATTACHMENT_FILETRANSFERFAILED       =  "3";
  public static final String ATTACHMENT_NODISKSPACEAPPSERV       =  "4";
  public static final String ATTACHMENT_NODISKSPACEWEBSERV       =  "5";
  public static final String ATTACHMENT_FILEEXCEEDSMAXSIZE       =  "6";
  public static final String ATTACHMENT_DESTSYSTNOTFOUND         =  "7";
  public static final String ATTACHMENT_DESTSYSFAILEDLOGIN       =  "8";
  public static final String ATTACHMENT_FILENOTFOUND             =  "9";
  public static final String ATTACHMENT_DELETEFAILED             =  "10";
  public static final String ATTACHMENT_NOFILENAME               =  "11";

  /**
   *  Known platform types
   */
  public static final String PLAT_WIN = "WIN";
  /**
   * A string comparison sees the value, not the field name, and several differ: PLAT_SUN is
   * "UX_SUN" and PLAT_IRIX is "UX_IRIS".
   */
  public static final String PLAT_WIN16 = "WIN16";
  public static final String PLAT_WIN31 = "WIN31";
  public static final String PLAT_WIN95 = "WIN95";
  public static final String PLAT_WIN98 = "WIN98";
  public static final String PLAT_WINNT = "WINNT";
  public static final String PLAT_WINXP = "WINXP";
  public static final String PLAT_OS2 = "OS2";
  public static final String PLAT_MAC = "MAC";
  public static final String PLAT_MAC68K = "MAC68K";
  public static final String PLAT_MACPPC = "MACPPC";
  public static final String PLAT_SUN = "UX_SUN";
  public static final String PLAT_SUN4 = "UX_SUN4";
  public static final String PLAT_SUN5 = "UX_SUN5";
  public static final String PLAT_SUNI86 = "UX_SUNI86";
  public static final String PLAT_IRIX = "UX_IRIS";
  public static final String PLAT_IRIX5 = "UX_IRIS5";
  public static final String PLAT_IRIX6 = "UX_IRIS6";
  public static final String PLAT_HPUX = "UX_HPUX";
  public static final String PLAT_HPUX9 = "UX_HPUX9";
  public static final String PLAT_HPUX10 = "UX_HPUX10";
  public static final String PLAT_AIX = "UX_AIX";
  public static final String PLAT_AIX1 = "UX_AIX1";
  public static final String PLAT_AIX2 = "UX_AIX2";
  public static final String PLAT_AIX3 = "UX_AIX3";
  public static final String PLAT_AIX4 = "UX_AIX4";
  public static final String PLAT_LINUX = "UX_LINUX";
  public static final String PLAT_SCO = "UX_SCO";
  public static final String PLAT_UNIXWARE = "UX_UNIXWARE";
  public static final String PLAT_MPRAS = "UX_MPRAS";
  public static final String PLAT_RELIANT = "UX_RELAINT";
  public static final String PLAT_DEC = "UX_DEC";
  public static final String PLAT_SINIX = "UX_SINIX";
  public static final String PLAT_FREEBSD = "UX_FREEBSD";
  public static final String PLAT_BSD = "UX_BSD";
  public static final String PLAT_VMS = "VMS";

  /**
   * An absolute path with no trailing slash, so appending a file name needs its own separator.
   */
  public static final String PSHOMEDEFAULT = "/ps";
  
  /**
   *  Command string constants
   */
  public static final String CMD = "cmd";
  /**
   * Values are lowercase tokens except ERROR and ERRORDETAIL ("PortalError", "ErrorDetail");
   * String.equals is case-sensitive, so other casings do not match.
   */
  public static final String LOGIN = "login";
  public static final String LOGOUT = "logout";
  public static final String START = "start";
  public static final String EXPIRE = "expire";
  public static final String CHANGEPWD = "changepwd";
  public static final String FRAMEREPOST = "frp";
  public static final String ERROR = "PortalError";
  public static final String ERRORDETAIL = "ErrorDetail";
  public static final String PIAERROR = "error";
  public static final String VIEWCONFIG = "viewconfig";
  public static final String VIEWSPROP = "viewsprop";
  public static final String VIEWCP = "viewcp";
  public static final String VIEWATTACH = "viewattach";
  public static final String RESETTIMEOUT = "resettimeout";
  public static final String PURGE = "purge";
  public static final String ATTACH = "attach";
  public static final String USERPROFILE = "userprofile";
  public static final String RELOADCONFIG = "reloadconfig";
  
  
  
  /**
   * 2,000,000,000 still fits in an int, whose maximum is 2,147,483,647, so no widening to long is
   * needed.
   */
  public static final int NOVERSIONNUM = 2000000000;
  /**
   * No leading dot, so building a file name needs the dot added separately.
   */
  public static final String TEMP_FILE_EXT = "TMP";
  
  
  
}
