// Stand-in for IAIK-JCE's iaik.asn1.ObjectID (IAIK-JCE is not served by any registry):
// only what galvoto.token.AlgorithmIDAdapter uses.
package iaik.asn1;

public class ObjectID {
    private final String id;

    public ObjectID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
