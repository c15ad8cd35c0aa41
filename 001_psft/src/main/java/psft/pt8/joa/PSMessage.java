package psft.pt8.joa;

import java.io.Serializable;

/**
 * One message the server sent with a reply (an SMM "Text" or "Catalog" frame). Text messages have
 * message set and number 0.
 */
public class PSMessage implements Serializable
{
	PSMessage(int nStyle, int nMsgSet, int nMsgNum, String sText, String sTitle)
	{
		m_nStyle = nStyle;
		m_nMsgSet = nMsgSet;
		m_nMsgNum = nMsgNum;
		m_sText = sText;
		m_sTitle = sTitle;
	}

	public String getText()
	{
		return m_sText;
	}

	public String getTitle()
	{
		return m_sTitle;
	}

	public int getMessageSetNumber()
	{
		return m_nMsgSet;
	}

	public int getMessageNumber()
	{
		return m_nMsgNum;
	}

	/**
	 * Session.MSG_ERROR, MSG_WARNING or any other value for an informational message.
	 */
	public int getStyle()
	{
		return m_nStyle;
	}

	private int m_nStyle;
	private int m_nMsgSet;
	private int m_nMsgNum;
	private String m_sText;
	private String m_sTitle;
}
