package psft.pt8.joa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Messages of the session's latest request, in the order the server sent them. item(0) is always
 * the first message, whatever the session's index offset.
 */
public class PSMessageCollection implements Serializable
{
	public long getCount()
	{
		return m_listMessages.size();
	}

	/**
	 * Null when there is no message at that position.
	 */
	public PSMessage item(long nIndex)
	{
		if (nIndex < 0 || nIndex >= m_listMessages.size())
			return null;
		return (PSMessage)m_listMessages.get((int)nIndex);
	}

	void add(PSMessage message)
	{
		m_listMessages.add(message);
	}

	public void deleteAll()
	{
		m_listMessages.clear();
	}

	private List m_listMessages = new ArrayList();
}
