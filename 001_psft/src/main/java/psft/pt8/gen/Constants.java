package psft.pt8.gen;

/**
 * Common constants of the program's net and service classes; implementing classes see them
 * unqualified.
 */
public interface Constants
{
}
