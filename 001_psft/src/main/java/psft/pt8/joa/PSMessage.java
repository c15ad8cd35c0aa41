package psft.pt8.joa;

import java.io.Serializable;

/**
 * One message the server sent with a reply (an SMM "Text" or "Catalog" frame). Text messages have
 * message set 0.
 */
public class PSMessage implements Serializable
{
	PSMessage(int nMsgSet, String sText)
	{
		m_nMsgSet = nMsgSet;
		m_sText = sText;
	}

	public String getText()
	{
		return m_sText;
	}

	public int getMessageSetNumber()
	{
		return m_nMsgSet;
	}

	private int m_nMsgSet;
	private String m_sText;
}
