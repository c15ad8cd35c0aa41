package psft.pt8.util;

import java.security.SecureRandom;

/**
 * Source of unpredictable non-negative numbers, e.g. for names of upload directories.
 */
public class Randomizer
{
	private static final SecureRandom g_random = new SecureRandom();

	public Randomizer()
	{
	}

	public int nextInt()
	{
		return g_random.nextInt(Integer.MAX_VALUE);
	}
}
