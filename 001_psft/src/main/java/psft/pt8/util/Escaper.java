/*
 * Percent-encodes strings byte by byte in a chosen charset and decodes them back. The
 * constructor's type picks which ASCII characters get escaped. Each two-argument method retries
 * with UTF8 when the named encoding is unsupported.
 */
package psft.pt8.util;

import java.io.UnsupportedEncodingException;

/**
 * Object that escapes & un-escapes URL strings using some sort
 * of basic encoding
 */


public class Escaper {
    public static int COOKIE = 0;
    public static int URL = 1;
	public static int URL2 = 2;

    private String m_strChars = " ;/?:@&=+$,<>\"#%{}|\\^~[]`";
	private String m_strChars2 = ";<>";
	
	private boolean isURL2 = false;
   
    /**
     * COOKIE also escapes '.'; URL2 makes escape use the short set ";<>" instead; any other type
     * keeps the base set.
     */
    public Escaper(int nType) {
        if (nType == COOKIE) {
            m_strChars = m_strChars + ".";
        }
        else if (nType == URL) {
            m_strChars = m_strChars + "%";
        }
		else if (nType == URL2) {
            m_strChars = m_strChars + "%";
			isURL2=true;
        }
    }

    public String escape(String str) {
	
		String ret = escape(str, "UTF8");
		
		return ret;
    }

	public String escape(String str, String enc) {
		StringBuffer out = new StringBuffer();
		byte[] byteIn = null;
		
		if (str==null)
			return(null);
		
		String strChars = m_strChars;
		if (isURL2)
			strChars = m_strChars2;
		
		try {
			if (enc==null)
				byteIn = str.getBytes();
			else
				byteIn = str.getBytes(enc);
		} catch (UnsupportedEncodingException e) {
			return(escape(str, "UTF8"));
		}
		for (int i=0; i<byteIn.length; i++) {
		// Masking gives 0 to 255, so non-ASCII bytes are escaped. Every escaped value is at least
		// 0x20, so toHexString yields two lowercase digits: ' ' becomes "%20" and a UTF8 'é'
		// becomes "%c3%a9".
		int c = (((int) byteIn[i]) & 0x00FF);
		if (c <= 127 && strChars.indexOf(c) == -1) {
			out.append((char) c);
		}
		else {
			out.append("%");
			out.append(java.lang.Integer.toHexString(c));
		}
		}
		return(out.toString());
		
	}
    
    
    public String unescape(String str) {
	
		String ret = unescape(str, "UTF8");
		
		return ret;
		
    }

	public String unescape(String str, String enc) {
		String strEscape = "";

		if (str==null)
			return(null);

		// Each input char yields at most one byte, so the input length bounds the output.
		byte[] byteOut = new byte[str.length()];
		int i = 0, j = 0;

		while (i < str.length()) {
			char c = str.charAt(i);
			if (c == '%') {
				// A '%' without two following hex digits is kept as a literal byte.
				if (str.length() > i+2 && Character.digit(str.charAt(i+1), 16) >= 0
						&& Character.digit(str.charAt(i+2), 16) >= 0) {
					strEscape = str.substring((i+1), (i+3));
					byteOut[j++] = ((byte) java.lang.Integer.parseInt(strEscape, 16));
					i+=3;
				}
				else {
					byteOut[j++] = ((byte) c);
					i++;
				}
			}
			else {
				// The cast keeps only the low 8 bits of each char; for example "a%2Fb" decodes to
				// "a/b".
				byteOut[j++] = ((byte) c);
				i++;
			}
		}
		try {
			if (enc==null)
				return(new String(byteOut, 0, j));
			else
				return(new String(byteOut, 0, j, enc));
		} catch (UnsupportedEncodingException e) {
			return(unescape(str, "UTF8"));
		}
    }
   

}
