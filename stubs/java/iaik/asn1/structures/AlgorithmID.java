// Stand-in for IAIK-JCE's iaik.asn1.structures.AlgorithmID (IAIK-JCE is not served by any registry):
// only the members galvoto.token.AlgorithmIDAdapter calls; the signature engine is the JCA one for the OID.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;

public class AlgorithmID {
    private final ObjectID algorithm;

    public AlgorithmID(ObjectID algorithm) {
        this.algorithm = algorithm;
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    public Signature getSignatureInstance() throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm.getID());
    }

    public Signature getSignatureInstance(String providerName) throws NoSuchAlgorithmException {
        try {
            return Signature.getInstance(algorithm.getID(), providerName);
        } catch (NoSuchProviderException ex) {
            throw new NoSuchAlgorithmException(ex.getMessage(), ex);
        }
    }
}
