package psft.pt8.jb;

import java.io.Serializable;

/**
 * One message from the application server or one local error: style bits, message set and
 * number (catalog messages), text and title.
 */
public class ErrorItem implements Serializable {

	private int styleBits;
	private int msgSet;
	private int msgNum;
	private String text = "";
	private String title = "";

	public void setStyleBits(int styleBits)
	{
		this.styleBits = styleBits;
	}

	public void setMsgSet(int msgSet)
	{
		this.msgSet = msgSet;
	}

	public void setMsgNum(int msgNum)
	{
		this.msgNum = msgNum;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getText()
	{
		return text;
	}
}
