package bo;

/**
 * The token PIN kept for one session and certificate.
 */
public class Pkcs11Secure {
    /**
     * Set once in the constructor and never changed or cleared here.
     */
    private final String keyPassword;

    public Pkcs11Secure(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }
}
