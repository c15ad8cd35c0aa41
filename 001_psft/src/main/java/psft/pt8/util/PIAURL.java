package psft.pt8.util;

public class PIAURL {

    private static final String PSC = "/psc/";
    private static final String PSP = "/psp/";
    private static final String ICLIENTSERVLET = "/iclientservlet/";
    private static final String PSPORTAL = "/psportal/";

    private static final int TYPE_PSC = 0, TYPE_PSP = 1, TYPE_ICLIENTSERVLET = 2, TYPE_PSPORTAL = 4;

    public static boolean isPIAURL(String url){
        if (url == null || url.length() == 0){
        	return false;
        }
	    String sURLLow = url.toLowerCase();
        if (sURLLow.indexOf(PSC) == -1 && sURLLow.indexOf(PSP) == -1 && sURLLow.indexOf(ICLIENTSERVLET) == -1 && sURLLow.indexOf(PSPORTAL) == -1){
            return false;
        }
        return true;
    }

    private String m_url = null, m_urlLower = null;
    private int m_type = -1;
    private String m_servlet = "";

	// default query parameters stripped from a url by removeFolderPathInfo
	private final static String[] ignoreTmplParam = 
		new String[] {
            "FolderPath", 
            "IsFolder", 
            "IgnoreParamTempl", 
            "pt_fname"
        };	

    public PIAURL(String url) throws IllegalArgumentException{

        if (url == null)
            throw new IllegalArgumentException("The passed in url is null");

        m_url = url; 
        m_urlLower = url.toLowerCase();

        if (contains(PSC)) {
            m_type = TYPE_PSC;
            m_servlet = PSC;
        }else if (contains(PSP)) {
            m_type = TYPE_PSP;
            m_servlet = PSP;
        }else if (contains(ICLIENTSERVLET)) {
            m_type = TYPE_ICLIENTSERVLET;
            m_servlet = ICLIENTSERVLET;
        }else if (contains(PSPORTAL)) {
            m_type = TYPE_PSPORTAL;
            m_servlet = PSPORTAL;
        }

        if (!isPIA() && !isPortal())
            throw new IllegalArgumentException("URL is not PIA or Portal");

    }

    protected PIAURL(String url, int type, String servlet) throws IllegalArgumentException{
        if (url == null || type < 0 || servlet == null)
            throw new IllegalArgumentException("invalid PIAURL construction");

        m_url = url; 
        m_urlLower = url.toLowerCase();
        m_type = type;
        m_servlet = servlet;
    }

    public static String getURLNoNewWin(String url)
    {
        try
        {
            return new PIAURL(url).toURLNoNewWin().toString();
        }
        catch(IllegalArgumentException iae)
        {
            return url;
        }
    }
    private boolean contains(String s){
        return m_urlLower.indexOf(s) != -1;
    }

    public boolean isPIA(){
        return (m_type == TYPE_PSC || m_type == TYPE_ICLIENTSERVLET);
    }

    public boolean isPortal(){
        return (m_type == TYPE_PSP || m_type == TYPE_PSPORTAL);
    }

    public String getLogoutURL()
    {
        return (new StringBuffer()).append(getPSHomeURL()).append("?cmd=logout").toString();
    }

    public String getPSHomeURL(){

        int index = m_urlLower.indexOf(m_servlet);
        int divIndex = index + m_servlet.length();
        String before = m_url.substring(0, divIndex);
        String after = m_url.substring(divIndex, m_url.length());

        int indexOfSlash = after.indexOf('/');
        if (indexOfSlash == -1){
            throw new IllegalArgumentException(new StringBuffer().append(m_url).append(" is not a PIA url").toString());
        }

        String psHome = after.substring(0, indexOfSlash);
        psHome = PSPathUtil.cleanupPsHome(psHome);

        return new StringBuffer().append(before).append(psHome).append("/").toString();
    }

    public PIAURL toURLNoNewWin(){

        int index = m_urlLower.indexOf(m_servlet);
        int divIndex = index + m_servlet.length();
        String before = m_url.substring(0, divIndex);
        String after = m_url.substring(divIndex, m_url.length());
        
        int indexOfSlash = after.indexOf('/');
        if (indexOfSlash == -1){
            throw new IllegalArgumentException(new StringBuffer().append(m_url).append(" is not a PIA url").toString());
        }

        String psHome = after.substring(0, indexOfSlash);
        after = after.substring(indexOfSlash);
        psHome = PSPathUtil.cleanupPsHome(psHome);

        return new PIAURL(new StringBuffer().append(before).append(psHome).append(after).toString(), m_type, m_servlet);
    }

    public PIAURL toPortalURL(){
        if (isPortal()) return new PIAURL(m_url);
        return toOtherURL();
    }

    public PIAURL toPIAURL(){
        if (isPIA()) return new PIAURL(m_url);
        return toOtherURL();
    }

    public PIAURL toOtherURL(){
        String servlet = null;
        int type = -1;
        switch (m_type) {
            case 0: type = TYPE_PSP; servlet = PSP; break;
            case 1: type = TYPE_PSC; servlet = PSC; break;
            case 2: type = TYPE_PSPORTAL; servlet = PSPORTAL; break;
            case 4: type = TYPE_ICLIENTSERVLET; servlet = ICLIENTSERVLET; break;
        }

        int index = m_urlLower.indexOf(m_servlet);
        int divIndex = index + m_servlet.length();
        String before = m_url.substring(0, index);
        String after = m_url.substring(divIndex, m_url.length());

        return new PIAURL(new StringBuffer().append(before).append(servlet).append(after).toString(), type, servlet); 
    }

    public String toString(){
        return m_url;
    }

	public static String removeFolderPathInfo(String sURL) {
		if (sURL == null) {
			return "";
		}
		return removeFolderPathInfo(sURL, null);
	}

	public static String removeFolderPathInfo(String sURL, String ignoreParamList) {
		if (sURL == null)
			return "";
		String strCleanedUpURL = sURL;

		String[] names;
		if (ignoreParamList != null && !ignoreParamList.equals("")) {
			names = ignoreParamList.split(",");
		} else {
			names = ignoreTmplParam;
		}

		for (int i = 0; i < names.length; i++) {
			strCleanedUpURL = removeQueryParmSubstring(strCleanedUpURL, names[i]);
		}

		if (strCleanedUpURL.endsWith("?") || strCleanedUpURL.endsWith("&")) {
			strCleanedUpURL = strCleanedUpURL.substring(0, strCleanedUpURL.length() - 1);
		}

		return strCleanedUpURL;
	}

	/**
	 * if the string is not found, the original passed in string is returned
	 * removes sub-string "name=value" from a given query string
     * the method looks for string parameters being seperated by an "&"
	 */
	public static String removeQueryParmSubstring(String str, String strRemove) {
		if (str == null || str.equals("")) {
			return "";
		}

		int nStart = -1;
		int nEnd = -1;
		String strReturn = "";
		nStart = str.indexOf("&" + strRemove + "=");
		if (nStart != -1) {
			strReturn = str.substring(0, nStart);
			nEnd = str.indexOf("&", nStart + 1);
			if (nEnd != -1) {
				strReturn += str.substring(nEnd);
			}
		} else if (nStart == -1 && (nStart = str.indexOf("?" + strRemove + "=")) > -1) {
			strReturn = str.substring(0, nStart + 1);
			nEnd = str.indexOf("&", nStart + 1);
			if (nEnd != -1) {
				strReturn += str.substring(nEnd + 1);
			}
		} else if (nStart == -1 && str.startsWith(strRemove + "=")) {
			nEnd = str.indexOf("&", nStart);
			if (nEnd != -1) {
				strReturn += str.substring(nEnd + 1); // no preceeding &
			}
		} else {
			strReturn = str;
		}

		return strReturn;
	}

    public static void main(String argv[])
    {
        String sPortalURL = "http://server/psp/ps/portal/node/c/mnu.component.mkt";
        String sPIAURL = "http://server/psc/ps/portal/node/c/mnu.component.mkt";
        String sPortalURLNewWin = "http://server/psp/ps_42/portal/node/c/mnu.component.mkt";
        String sPIAURLNewWin = "http://server/psc/ps_42/portal/node/c/mnu.component.mkt";
        String sPortalServletLoc = "http://server/psp/ps/";
        String sPortalHome = "http://server/psp/ps/";
        String sPIAHome = "http://server/psc/ps/";
        String s81PortalURL = "http://server/psp/ps/portal/node/c/mnu.component.mkt";
        String s81PIAURL = "http://server/psc/ps/portal/node/c/mnu.component.mkt";
        String s81PortalHome = "http://server/psp/ps/";
        String s81PIAHome = "http://server/psc/ps/";

        PIAURL portalURL = new PIAURL(sPortalURL);
        PIAURL piaURL = new PIAURL(sPIAURL);
        PIAURL portalURLNewWin = new PIAURL(sPortalURLNewWin);
        PIAURL piaURLNewWin = new PIAURL(sPIAURLNewWin);
        PIAURL portalServletLoc = new PIAURL(sPortalServletLoc);
        PIAURL portal81URL = new PIAURL(s81PortalURL);
        PIAURL pia81URL = new PIAURL(s81PIAURL);

        boolean bRet = true;
        bRet &= portalURL.isPortal();
        bRet &= !portalURL.isPIA();
        bRet &= piaURL.isPIA();
        bRet &= !piaURL.isPortal();
        bRet &= portal81URL.isPortal();
        bRet &= pia81URL.isPIA();
        bRet &= sPortalHome.equals(portalURL.getPSHomeURL());
        bRet &= sPIAHome.equals(piaURL.getPSHomeURL());
        bRet &= sPIAHome.equals(piaURLNewWin.getPSHomeURL());
        bRet &= s81PortalHome.equals(portal81URL.getPSHomeURL());
        bRet &= s81PIAHome.equals(pia81URL.getPSHomeURL());
        bRet &= sPortalHome.equals(portalServletLoc.getPSHomeURL());
        bRet &= sPortalURL.equals(piaURL.toPortalURL().toString());
        bRet &= sPIAURL.equals(portalURL.toPIAURL().toString());
        bRet &= sPortalURLNewWin.equals(piaURLNewWin.toPortalURL().toString());
        bRet &= sPIAURLNewWin.equals(portalURLNewWin.toPIAURL().toString());
        bRet &= s81PortalURL.equals(pia81URL.toPortalURL().toString());
        bRet &= s81PIAURL.equals(portal81URL.toPIAURL().toString());
        bRet &= sPortalURL.equals(portalURL.toURLNoNewWin().toString());
        bRet &= sPIAURL.equals(piaURL.toURLNoNewWin().toString());
        bRet &= sPortalURL.equals(portalURLNewWin.toURLNoNewWin().toString());
        bRet &= sPIAURL.equals(piaURLNewWin.toURLNoNewWin().toString());
        bRet &= getURLNoNewWin(sPortalURL).equals(sPortalURL);
        bRet &= getURLNoNewWin(sPortalURLNewWin).equals(sPortalURL);

        System.out.println((new StringBuffer()).append("Test returning ").append(bRet).toString());
    }

}
