/*
 * Holds the two numeric status codes for the result of a certificate import.
 */
package utils;

public class Constants {
    public static final Long STATUS_IMPORT_CTS_SUCCESS = 1L;
    public static final Long STATUS_IMPORT_CTS_FAIL = 2L;
}
