package psft.pt8.keystore;

/**
 * Commands of the KeyStore service.
 */
public interface KeyStoreConstants
{
    // list the root (trusted) certificates
    int KS_GET_ROOT_CERTIFICATES = 0;
    // the client certificate and its private key, if the server holds one
    int KS_GET_CLIENT_CERTIFICATE = 1;
}
