package psft.pt8.joa;

import java.io.Serializable;

/**
 * One message the server sent with a reply (an SMM "Text" or "Catalog" frame).
 */
public class PSMessage implements Serializable
{
	PSMessage(String sText)
	{
		m_sText = sText;
	}

	public String getText()
	{
		return m_sText;
	}

	private String m_sText;
}
