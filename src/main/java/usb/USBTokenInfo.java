/*
 * Immutable record of one token found by UsbToken.init: the library file name, its full path, the
 * trimmed token label and the IAIK Token object. toString prints the slot id, or NULL when no
 * token object was given.
 */
package usb;

import iaik.pkcs.pkcs11.Token;

/**
 * One token found by UsbToken.init(): the PKCS#11 library that drives it and its label.
 */
public class USBTokenInfo {

    private final String libName;
    private final String libPath;
    private final String tokenName;
    private final Token token_;

    public USBTokenInfo(String libName, String libPath, String tokenName, Token token_) {
        this.libName = libName;
        this.libPath = libPath;
        this.tokenName = tokenName;
        this.token_ = token_;
    }

    public String getLibName() {
        return libName;
    }

    public String getLibPath() {
        return libPath;
    }

    public String getTokenName() {
        return tokenName;
    }

    public Token getToken_() {
        return token_;
    }

    @Override
    public String toString() {
        // The slot id is read through the token, so toString needs no session.
        return "USBTokenInfo{" + "libName=" + libName + ", libPath=" + libPath + ", tokenName=" + tokenName
                + ", slot=" + (token_ == null ? "NULL" : token_.getSlot().getSlotID()) + '}';
    }
}
