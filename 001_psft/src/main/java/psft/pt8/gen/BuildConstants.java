package psft.pt8.gen;

/**
 * Build-wide constants; implementing classes see them unqualified.
 */
public interface BuildConstants
{
}
