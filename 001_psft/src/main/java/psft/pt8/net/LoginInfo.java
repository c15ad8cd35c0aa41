/*
 * Carries one user's sign-on state: operator ID and password, server URL, tools release, locale
 * and GenParms, auth token, password-expiry status, and role, permission and option tables. The ID
 * and password are held as EncString values keyed by a per-instance random cookie and decoded on
 * every getter call, unless encoding was switched off, in which case plain copies are returned.
 * Every constructor chains to the (id, pass) form, which creates the cookie. Most then set the
 * server and release, falling back to the tools_rel property. setLanguageCd and setLocaleObj turn
 * a three-letter language code into a java.util.Locale and rebuild genParms from it.
 */
package psft.pt8.net;

import java.applet.Applet;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Locale;

import psft.pt8.definitions.GenParms;
import psft.pt8.gen.BuildConstants;
import psft.pt8.gen.EncString;
import psft.pt8.signon.SignonConstants;
import psft.pt8.util.PSProperties;

/** holds an operator id and password

    <p>The password is encoded as an EncString, i.e. stored encoded using a
    randomly generated cookie as the encoding key.

*/
public class LoginInfo
    implements SignonConstants, BuildConstants, Serializable
{
    /**
     * tooDifferent compares these two fields, so both must be non-null on an instance used for
     * that check.
     */
    private String
            serverURL = null,
            toolsRel = null;

    private EncString
            oprId = null,
            oprPwd = null;

    private String
        sOprId = null,
        sOprPwd = null;


    /**
     * Key for both EncString fields; an instance can only decode oprId and oprPwd with the cookie
     * they were built with, so the cookie must always travel with them.
     */
    private int
        cookie;

    /**
     * idPwdFilled is true only when both the ID and the password were non-empty at construction.
     */
    private boolean
        idPwdFilled   = false,
        formatOnAppServer = false;

    /**
     * Opaque driver context cached through setDC and returned unchanged by getDC.
     */
    private Object dc = null;

    // GenParms ref. is not encoded using cookie
    private GenParms
            genParms = null;

    /**
     * The default empty code matches none of the names in setLocaleObj, so it yields the "en"
     * fallback.
     */
    private String languageCd = "";

    private psft.pt8.definitions.Locale10Util
        localeUtil  = null;

    private int
            nTimeOutMin = 0;
    private String
            sAuthToken = "";
    private boolean
            bResDoc=false;
    // boolean value set to true if the password has expired
    private boolean bPwdExpired = false;

    private boolean
        pswdExpired=false;

    // The number of days left a user has right after he/she logon.
    private int nPwdDaysLeft = 0;

    private String strResultDoc="";

    /**
     * bEncode defaults to true, so the getters decode the EncStrings unless a constructor taking
     * bEncoded passes false.
     */
    private boolean
        debugDumpFile=false,
        bEncode=true;

    // connection pooling settings
    private static String joltPooling="false";
    /**
     * Both pooling settings are static, so a setter call changes them for every LoginInfo in the
     * JVM.
     */
    private static int maxPoolSize=0;

         // hashtables for user role/permissions info
    private Hashtable m_permissions = null;
    private Hashtable m_roles = null;
    private Hashtable m_options = null;

    private boolean m_bPSAdmin = false;
    private boolean m_bPortalAdmin = false;

    /**
     * setAcceptLanguage ignores null, so this value stays until a non-null string is set.
     */
    private String acceptLanguage = "en-us";
    private String sCountryCd = null;

    /**
     * Copies the cookie together with both EncStrings so the copy can still decode them. Language
     * code, country code, locale, auth token, roles and options are not copied and start at their
     * defaults.
     */
    public LoginInfo(String sURL, LoginInfo li)
    {
        cookie = li.cookie;
        oprId = li.oprId;
        oprPwd = li.oprPwd;
        sOprId = li.sOprId;
        sOprPwd = li.sOprPwd;
        bEncode = li.bEncode;

        serverURL = sURL;
        toolsRel = li.toolsRel;
        idPwdFilled = li.idPwdFilled;
        formatOnAppServer = li.formatOnAppServer;
        genParms = li.genParms;
        m_permissions = li.m_permissions;
        acceptLanguage = li.acceptLanguage;
    }

    public LoginInfo (String id, String pass)
    {
        // Mixing a SecureRandom int with the identity hash gives each instance its own encoding
        // key.
        cookie = (new SecureRandom()).nextInt() ^ (hashCode());
        oprId = new EncString(id, cookie);
        oprPwd = new EncString(pass, cookie);
        // Evaluated at construction only; later state never changes it.
        idPwdFilled = ((id.length() > 0) && (pass.length() > 0));
    }

    /**
     * The EncString fields and cookie are set as in LoginInfo(id, pass). The getters return these
     * plain strings only when bEncoded is false.
     */
    public LoginInfo (String id, String pass, boolean bEncoded)
    {
        this(id, pass);
        sOprId = id;
        sOprPwd = pass;
        bEncode = bEncoded;
    }

    /**
     * New credentials get a fresh cookie, while server, release, format flag, country and GenParms
     * come from li. GenParms is shared by reference, and languageCd is copied without calling
     * setLocaleObj.
     */
    public LoginInfo (String id, String pass, LoginInfo li)
    {
        this(id, pass);

        languageCd = li.languageCd;

        serverURL = li.serverURL;
        toolsRel = li.toolsRel;
        formatOnAppServer = li.formatOnAppServer;
        genParms = li.genParms;
        sCountryCd = li.sCountryCd;

    }

    /** construct LoginInfo from server, id, password and tools rel
     *  <p>must also specify whether the format APIs should be called on server
    */
    public LoginInfo(String strServer,
                     String oprid,
                     String pwd,
                     String strToolsRel,
                     boolean bFormatOnAppServer)
    {
        this (strServer, oprid, pwd, strToolsRel);
        formatOnAppServer = bFormatOnAppServer;
    }


    /** construct LoginInfo from server, id, password and tools rel
     *  <p>must also specify whether the format APIs should be called on server
    */
    public LoginInfo(String strServer,
                     String oprid,
                     String pwd,
                     String strToolsRel,
                     boolean bFormatOnAppServer, String newLoc)
    {
        this (strServer, oprid, pwd, strToolsRel);
        formatOnAppServer = bFormatOnAppServer;
    }

    public LoginInfo (String strServer,
                      String oprid,
                      String pwd,
                      String strToolsRel)
    {
        this (oprid, pwd);
        serverURL = strServer;

        // A null or empty release falls back to the tools_rel property, with "8.48" if that is
        // absent.
        if (strToolsRel!=null&&strToolsRel.length()>=1)
            toolsRel = strToolsRel;

        else
            toolsRel = PSProperties.getStringParamValue("tools_rel", "8.48");
    }

    /** Constructor used when encryption is not required for logon. */
    public LoginInfo (boolean bEncryptLogon,
                      String strServer,
                      String oprid,
                      String pwd,
                      String strToolsRel)
    {
        // bEncryptLogon becomes bEncoded; false makes getOprId and getOprPwd return the plain
        // strings.
        this(oprid, pwd, bEncryptLogon);
        serverURL = strServer;

        if (strToolsRel!=null&&strToolsRel.length()>=1)
            toolsRel = strToolsRel;

        else
            toolsRel = PSProperties.getStringParamValue("tools_rel", "8.48");
    }

    public LoginInfo(String strServer, Applet a)
    {
        // Both credentials are read before the cookie is generated, each through getParam's
        // applet-then-property lookup.
        this(getParam ("logon_id", a), getParam ("logon_password", a));
        serverURL = strServer;
        toolsRel = getParam ("tools_rel", a);

        // getParam already tried the property with an empty default, so this second lookup only
        // adds the "8.48" default.
        if (toolsRel.length() < 1)
            toolsRel = PSProperties.getStringParamValue ("tools_rel", "8.48");
    }

    /**
     * Returns the applet parameter when present, otherwise the PSProperties value for the same key
     * with an empty-string default.
     */
    private static String getParam(String s, Applet a)
    {
        String t = null;
        String ans = "";

        if ((t = a.getParameter(s)) != null)
            ans = t;
        else
            ans = PSProperties.getStringParamValue(s, ans);

        return ans;
    }

    public boolean tooDifferent(LoginInfo l)
    {
        // True when either the server URL or the tools release differs; equal pairs return false.
        return !(serverURL.equals(l.serverURL) && toolsRel.equals(l.toolsRel));
    }

    public String getOprId()
    {
        // Decodes with this instance's cookie on every call; with encoding off it returns sOprId,
        // which only the bEncoded constructor and the URL copy constructor set.
        if (bEncode)
            return oprId.get(cookie);
        return sOprId;
    }

    public boolean idsHaveValues()
    {
        return idPwdFilled;
    }

    public String getOprPwd()
    {
        if (bEncode)
            return oprPwd.get(cookie);
        return sOprPwd;
    }

    public String getServerURL()
    {
        return serverURL;
    }

    public String getToolsRel()
    {
        return toolsRel;
    }

    public boolean getFormatOnAppServer()
    {
        return formatOnAppServer;
    }

    public GenParms getGenParms()
    {
        return genParms;
    }

    public Object getDC()
    {
        return dc;
    }

    public int getTimeOutMin()
    {
        return nTimeOutMin;
    }

    public String getAuthToken()
    {
        return sAuthToken;
    }

    public void setTimeOutMin (int nMin)
    {
        nTimeOutMin = nMin;
    }

    public void setAuthToken (String sNewAuthToken)
    {
        sAuthToken = sNewAuthToken;
    }

    public boolean isPwdExpired()
    {
        return bPwdExpired;
    }

    public int getPwdDaysLeft()
    {
        return nPwdDaysLeft;
    }

    public void setPwdExpired(boolean ex)
    {
        bPwdExpired =ex;
    }

    public void setPwdDaysLeft(int d)
    {
        nPwdDaysLeft = d;
    }

    /** Internal use flag. */
    public boolean getPswdExpired()
    {
        return pswdExpired;
    }

    public void setResultDoc(String d)
    {
        strResultDoc =d;
    }

    public String getResultDoc()
    {
        return strResultDoc;
    }

    public void setDebugDumpFile(boolean d)
    {
        debugDumpFile =d;
    }

    public boolean getDebugDumpFile()
    {
        return debugDumpFile;
    }

    /** Caches a driver context object */
    public void setDC(Object _dc)
    {
        dc = _dc;
    }

    public String getCountryCd()
    {
        return sCountryCd;
    }

    // the country code is used by setLocaleObj() to pick the matching
    // ISO language code from the configured language list
    public void setCountryCd (String s)
    {
        sCountryCd = s;
    }

    public String getLanguageCd()
    {
        return languageCd;
    }

    public synchronized Hashtable getUserPermissions ()
    {
        return m_permissions;
    }

    public synchronized Hashtable getUserRoles ()
    {
        return m_roles;
    }

    public void setUserPermissions (Hashtable permissions)
    {
        m_permissions = permissions;
    }

    public synchronized void setUserRoles (Hashtable roles)
    {
        m_roles = roles;
    }

    public void setPSAdmin (boolean isAdmin)
    {
        m_bPSAdmin = isAdmin;
    }

    public void setPortalAdmin (boolean isAdmin)
    {
        m_bPortalAdmin = isAdmin;
    }

    public boolean getPSAdmin()
    {
        return m_bPSAdmin;
    }

    public boolean getPortalAdmin()
    {
        return m_bPortalAdmin;
    }

    /****
        This method lets the caller set the language code corresponding
        to the user's language preference.

        The language code is used to rebuild the locale and the GENPARMS
        structure.
    */
    public void setLanguageCd(String langCd)
    {
        // Set the country code first, because setLocaleObj reads sCountryCd to choose among the
        // configured locale entries.
        languageCd = langCd;
        setLocaleObj();
    }

    /**
     * On null it returns false and leaves localeUtil and genParms unchanged. Otherwise both are
     * replaced.
     */
    public boolean setLocaleObj(Locale loc)
    {
        if(loc == null)
            return false;

        localeUtil = new psft.pt8.definitions.Locale10Util();
        // For example, Locale("fr", "CA") passes "fr_CA", and a locale with an empty country
        // passes "fr_".
        localeUtil.setLocale(loc.getLanguage()+"_"+loc.getCountry());
        genParms = localeUtil.getGenParms();
        // The Locale is attached after the GenParms object is taken from the util, so callers of
        // getGenParms see it.
        genParms.setLocaleObj(loc);

        return true;
    }

    public void setLocaleObj()
    {
        // The property named by the language code holds a comma-separated list of locale entries;
        // nothing is parsed unless both this list and sCountryCd are non-null.
        String locale = PSProperties.getStringParamValue(languageCd, null);
        String langCd = "";
        String countryCd = "";
        if(locale != null && sCountryCd != null)
        {
            // simulate a string tokenizer with comma delimiter
            char[] list = locale.toCharArray();
            // Characters other than commas build up the current entry. A comma, or the last
            // character, ends the entry and tests it.
            for(int i = 0; i < list.length; i++)
            {
                String listCode = "";
                String s = listCode;
                listCode = String.valueOf(list[i]);
                if(!listCode.equals(","))
                    langCd += listCode;

                // Example: list "fr_FR,fr_CA" with country "CA". "fr_FR" lacks "CA" and is
                // cleared, while "fr_CA" matches, giving langCd "fr" and countryCd "CA".
                if(listCode.equals(",")|| i == list.length -1)
                    if(langCd.indexOf(sCountryCd) > -1)
                    {
                        // The first two characters of the matching entry are kept as the language
                        // code.
                        langCd = langCd.substring(0,2);
                        countryCd = sCountryCd;
                        break;
                    }
                    else
                        langCd = "";
            }
        }

        // With no match, or no list, the three-letter code maps to an ISO language code, and any
        // unknown code becomes "en".
        if(langCd.length() == 0)
        {
            if(languageCd.equals("ENG"))
                langCd = "en";
            else if (languageCd.equals("ESP"))
                langCd = "es";
            else if (languageCd.equals("FRA"))
                langCd = "fr";
            else if (languageCd.equals("ITA"))
                langCd = "it";
            else if (languageCd.equals("JPN"))
                langCd = "ja";
            else if (languageCd.equals("DUT"))
                langCd = "nl";
            else if (languageCd.equals("GER"))
                langCd = "de";
            else if (languageCd.equals("POR"))
                langCd = "pt";
            else if (languageCd.equals("DAN"))
                langCd = "da";
            else if (languageCd.equals("SVE"))
                langCd = "sv";
            else if (languageCd.equals("ZHT")) //taiwan
                langCd = "zh";
            else if (languageCd.equals("KOR"))
                langCd = "ko";
            else if (languageCd.equals("THA"))
                langCd = "th";
            else if (languageCd.equals("GRK"))
                langCd = "el";
            else
                langCd = "en";
        }

        // countryCd stays empty unless a list entry matched, giving a language-only locale.
        Locale aLocale = new Locale(langCd, countryCd);

        setLocaleObj(aLocale);
    }

    public static String getJoltPooling() {
        return joltPooling;
    }

    public static void setJoltPooling(String bjoltPooling) {
        joltPooling = bjoltPooling;
    }


    public static int getMaxPoolSize() {
        return maxPoolSize;
    }

    public static void setMaxPoolSize(int iMaxPoolSize) {
        maxPoolSize = iMaxPoolSize;
    }

    public void setAcceptLanguage (String s)
    {
        if(s != null)
            acceptLanguage = s;
    }

    public String getAcceptLanguage()
    {
        return acceptLanguage;
    }

    public synchronized void setUserOptions (Hashtable options) {
        m_options = options;

    }

    public synchronized Hashtable getUserOptions() {
        return m_options;

    }

    /**
     * Replacing the URL changes the outcome of later tooDifferent calls.
     */
    public void setServerURL (String s)
    {
        serverURL = s;
    }
}
