/*
 * Enum of response codes; its single constant's string value equals its own name.
 */
package ws;

public enum ResponseCode {

    SUCCESS_TOOL_00("SUCCESS_TOOL_00");

    private final String value;

    ResponseCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
