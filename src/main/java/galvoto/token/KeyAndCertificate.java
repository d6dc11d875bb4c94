/*
 * Mutable holder that pairs a PKCS#11 key object with an X.509 certificate object; the constructor
 * and setters store whatever they are given, null included.
 */
package galvoto.token;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

public class KeyAndCertificate {
	protected Key key_;
	protected X509PublicKeyCertificate certificate_;
	
	public KeyAndCertificate(Key key, X509PublicKeyCertificate certificate) {
		key_ = key;
		certificate_ = certificate;
	}
	
	public X509PublicKeyCertificate getCertificate() {
		return certificate_;
	}
	
	public Key getKey() {
		return key_;
	}
	
	public void setCertificate(X509PublicKeyCertificate certificate) {
		certificate_ = certificate;
	}
	
	public void setKey(Key key) {
		key_ = key;
	}
}
