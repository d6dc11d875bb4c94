/*
 * Application-wide settings and code values, all held as public static fields: loopback addresses,
 * an executable file name, mode codes, a date-time pattern, a trial flag and notice, product
 * labels, PDF check results, and customer, OCSP, request and action codes. Every field except the
 * PDF result codes is non-final, so any code can reassign it at runtime.
 */
package constant;

public class PluginConstant {
    public static String IP_LOCALHOST = "127.0.0.1";
    /**
     * The full, uncompressed spelling of the IPv6 loopback ::1; a plain string equality check
     * against it matches only this spelling.
     */
    public static String REMOTE_ADDR_LOCALHOST = "0:0:0:0:0:0:0:1";

    public static String RUN_FILE = "ViettelExtendUsbToken.exe";

    /**
     * Codes are strings, so the text "1" matches this constant, not the number 1.
     */
    public static String EXTEND_APP_CODE = "1";
    public static String OFFSET_APP_CODE = "2";
    public static String EXTEND_AND_OFFSET = "3";
    public static String CHANGE_INFO_CUST_CODE = "4";

    /**
     * Pattern in SimpleDateFormat syntax: year/month/day, then hours on a 24-hour clock (HH),
     * minutes and seconds.
     */
    public static String FORMAT_DATE_TIME = "yyyy/MM/dd HH:mm:ss";

    /**
     * Mutable flag that starts false; code that decides whether to show the trial notice reads its
     * value at the moment it runs.
     */
    public static boolean IS_TRIAL = false;
    public static String NOTIFY_TRIAL_VERSION = "Đây là phiên bản dùng thử! Vui lòng liên hệ nhà cung cấp để sử dụng bản chính thức! Chân thành cảm ơn!\n" +
            "This is the TRIAL version! Please contact The Supplier to use the OFFICIAL Version of Plugin! Sincere Thanks!";

    public static String APP_NAME = "Acme Sign Pro";
    public static String AUTHOR_LABEL = "Acme Sign";
    public static String COMPANY = "Acme Corporation";
    public static String VERSION_LABEL = "1.0.0";
    public static String EMAIL = "support@acme-sign.example";

    /**
     * These six are the only final fields here. As compile-time constants they are copied into
     * calling code and can serve as switch case labels.
     */
    public static final int IS_NOT_EXIST_PDF = -1;
    public static final int IS_NOT_FILE_PDF = 0;
    public static final int IS_FILE_FULL_PERMISSION_PDF = 1;
    public static final int IS_ERROR_READ_PDF = 2;
    public static final int IS_FILE_PASSWORDED_PDF = 3;
    public static final int IS_FILE_PROTECTED_PDF = 4;

    public static Long TYPE_ORG = 1L;
    public static Long TYPE_PER = 2L;

    /**
     * Boxed Long, so comparing with == against another Long tests object identity; equals compares
     * the values.
     */
    public static Long STATUS_OCSP_NON_CHECK = 1L;
    public static Long STATUS_OCSP_GOOD = 2L;
    public static Long STATUS_OCSP_REVOKED_OR_SUSPENDED = 3L;
    public static Long STATUS_OCSP_UNKNOWN = 4L;

    public static String CLIENT_TYPE_AM = "1";
    public static String CLIENT_TYPE_CUST = "2";

    public static Long REQUEST_TYPE_EXTEND = 2L;

    public static Long EQUIPMENT_TYPE_USB_TOKEN = 1L;
    public static Long TEL_SERVICE_ID = 7L;

    public static String ACTION_CODE_EXTEND = "002";
    public static String ACTION_CODE_NEW = "001";

    /**
     * String codes distinct from the three-digit action codes above, so callers must pick the set
     * their target expects.
     */
    public static String ACTION_CODE_EXTEND_DIGITAL = "2";
    public static String ACTION_CODE_NEW_DIGITAL = "1";

    public static String SERVICE_CODE_CA = "CA";
}
