package psft.pt8.util;

import java.io.Serializable;

/**
 * A mutable int kept in the session properties (the request sampling counter).
 */
public class Counter implements Serializable
{
	public int value = 0;
}
