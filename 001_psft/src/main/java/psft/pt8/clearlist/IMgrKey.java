package psft.pt8.clearlist;

/**
 * Key of one cached object held for a manager (a kind of cached definition, e.g. 53 = URL).
 */
public interface IMgrKey
{
	int getMgrType();

	String getKey();
}
