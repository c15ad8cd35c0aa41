package psft.pt8.signon;

/**
 * Sign-on constants; implementing classes (LoginInfo) see them unqualified.
 */
public interface SignonConstants
{
}
