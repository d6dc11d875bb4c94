/*
 * Carries one integer outcome of a PKCS#11 token operation and turns it into a short English
 * message. Codes 0 to 9 are the public constants; any other value, including the -1 left by the
 * no-argument constructor, reads as ERROR.
 */
package usb;

import java.io.Serializable;

/**
 * Class Name: PKCS11MessageCode
 */
public class PKCS11MessageCode implements Serializable {

    public static final int SUCCESS = 0;
    public static final int NOT_INSTALLED_DRIVER = 1;
    public static final int NOT_FOUND_USB = 2;
    public static final int WRONG_PIN = 3;
    public static final int TOKEN_HAS_BEEN_REMOVED = 4;
    public static final int PKCS11_NOT_FOUND = 5;
    public static final int CERT_NOT_KEY_PAIR = 6;
    public static final int GET_KEY_TOKEN_ERROR = 7;    
    public static final int LOAD_FAILED = 8;    
    public static final int TOKEN_LOCKED = 9;

    public PKCS11MessageCode() {

    }

    public PKCS11MessageCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Field initializers run before any constructor body wherever they appear, so the int
     * constructor's value replaces this -1.
     */
    private int resultCode = -1;

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Each listed constant maps to one fixed string, and the result depends on resultCode alone.
     */
    public String getResultString() {
        switch (resultCode) {
            case SUCCESS:
                return "Success";
            case NOT_INSTALLED_DRIVER:
                return "Not found Driver PKCS#11";
            case NOT_FOUND_USB:
                return "Not found Token";
            case WRONG_PIN:
                return "Wrong PIN";
            case TOKEN_HAS_BEEN_REMOVED:
                return "Token has been removed";
            case PKCS11_NOT_FOUND:
                return "PKCS11 not found";
            case CERT_NOT_KEY_PAIR:
                return "Certiticate not found key pair";
            case GET_KEY_TOKEN_ERROR:
                return "Get Key from Token ERROR";
            case LOAD_FAILED:
                return "Load Failed";
            case TOKEN_LOCKED:
                return "Token locked";

            default:
                return "ERROR";
        }
    }
}
