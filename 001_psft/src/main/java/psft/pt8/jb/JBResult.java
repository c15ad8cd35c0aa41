package psft.pt8.jb;

import java.io.Serializable;
import java.util.Vector;

/**
 * Outcome of a JBEntry call. A new JBResult() has succeeded; JBResult(text) and setError(text)
 * record a failure whose text comes back from getErrorItems()[i].getText().
 */
public class JBResult implements Serializable {

	private boolean succeeded = true;
	private Vector errors = new Vector();

	public JBResult()
	{
	}

	public JBResult(String error)
	{
		setError(error);
	}

	/**
	 * Adds the error text as a new error item and marks the result failed.
	 */
	public void setError(String error)
	{
		ErrorItem item = new ErrorItem();
		item.setText(error);
		errors.addElement(item);
		succeeded = false;
	}

	public boolean getSucceeded()
	{
		return succeeded;
	}

	/**
	 * @return the error items in the order they were set; empty when the call succeeded
	 */
	public ErrorItem[] getErrorItems()
	{
		ErrorItem[] items = new ErrorItem[errors.size()];
		errors.copyInto(items);
		return items;
	}
}
