/*
 * Wraps an existing AlgorithmID under the same algorithm, so that a caller-supplied Signature
 * engine is returned in place of one the library creates.
 */
package galvoto.token;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

public class AlgorithmIDAdapter extends AlgorithmID {
	protected AlgorithmID delegate_;
	protected Signature signatureEngine_;

	public AlgorithmIDAdapter(AlgorithmID delegate) {
		super(delegate.getAlgorithm());
		delegate_ = delegate;
	}

	public void setSignatureInstance(Signature signatureEngine) {
		signatureEngine_ = signatureEngine;
	}

	@Override
	public Signature getSignatureInstance() throws NoSuchAlgorithmException {
		return (signatureEngine_ != null) ? signatureEngine_ : super.getSignatureInstance();
	}

	@Override
	public Signature getSignatureInstance(String providerName) throws NoSuchAlgorithmException {
		// A null provider name goes through the injected engine first, while any named provider
		// bypasses it.
		return (providerName == null) ? getSignatureInstance() : super.getSignatureInstance(providerName);
	}
}
