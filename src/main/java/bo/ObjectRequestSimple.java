package bo;

/**
 * The request wrapper: bound from request fields (objectRequest.sessionId=...) or from a JSON body {"objectRequest": {...}}.
 */
public class ObjectRequestSimple {
    /**
     * Stays null until set; nothing here supplies a default.
     */
    private ObjectRequest objectRequest;

    public ObjectRequest getObjectRequest() {
        return objectRequest;
    }

    public void setObjectRequest(ObjectRequest objectRequest) {
        this.objectRequest = objectRequest;
    }
}
