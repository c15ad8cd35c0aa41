package psft.pt8.jb;

/**
 * Outcome of a PPMSession connect or disconnect: a JBResult whose failure text is read with
 * getMessage.
 */
public class PPMResult extends JBResult {

	public PPMResult()
	{
		super();
	}

	public PPMResult(String message)
	{
		super(message);
	}

	/**
	 * @return the text of the last error set, or "" when the call succeeded
	 */
	public String getMessage()
	{
		ErrorItem[] items = getErrorItems();
		return items.length == 0 ? "" : items[items.length - 1].getText();
	}
}
