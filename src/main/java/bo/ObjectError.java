/*
 * Defines an error as an integer code paired with a description, and provides a catalogue of
 * shared instances for outcomes such as success, session ID checks, certificate and token access,
 * signing, and base64 input checks. The codes are grouped by range: 1 for success, 100 and 101 for
 * general failures, the 200s for session IDs, the 300s for certificate and token operations, and
 * the 400s for signing, input and tool status. The shared instances are public static fields that
 * are neither final nor immutable. Any code that reassigns one or calls its setters therefore
 * changes it for every other user.
 */
package bo;

/**
 * @purpose: luu thong tin loi
 */

public class ObjectError {
    /**
     * Code 1 marks success, and every other catalogue entry uses a code of 100 or above, so a
     * caller can test for success by comparing against 1.
     */
    public static ObjectError SUCCESS = new ObjectError(1, "Thành công");
    public static ObjectError PROCESS_ERROR = new ObjectError(100, "Có lỗi xảy ra");
    public static ObjectError REQUEST_NULL = new ObjectError(101, "Yêu cầu rỗng");
    /**
     * Shares code 100 with PROCESS_ERROR, so a caller that compares only getErrorCode treats the
     * two alike; only errorDesc tells them apart.
     */
    public static ObjectError PROCESS_WS_ERROR = new ObjectError(100, "Lỗi kết nối, không tìm thấy kết quả");

    /**
     * Codes 201 to 203 cover obtaining, checking and matching the session ID, in that order.
     */
    public static ObjectError GET_SESSION_ID_FAILER = new ObjectError(201, "Lấy mã SessionID không thành công");
    public static ObjectError CHECK_SESSION_ID_FAILER = new ObjectError(202, "Kiểm tra mã SessionID không thành công");
    public static ObjectError SESSION_ID_INVALID = new ObjectError(203, "Mã SessionID không đúng");

    /**
     * Codes 300 to 310 cover selecting, reading and installing certificates, logging in to the
     * token, generating a CSR, closing the application and a missing payment link.
     */
    public static ObjectError NON_SELECT_CERT = new ObjectError(300, "Chưa chọn Chứng thư số");
    public static ObjectError SELECT_CERT_ERROR = new ObjectError(301, "Chọn Chứng thư số không thành công");
    public static ObjectError GET_CERT_FAILER = new ObjectError(302, "Lấy thông tin Chứng thư số không thành công");
    public static ObjectError GET_CERT_CHAIN_FAILER = new ObjectError(303, "Lấy thông tin chuỗi Chứng thư số không thành công");
    public static ObjectError SERIAL_NUMBER_CERT_NULL = new ObjectError(304, "Thiếu thông tin Serial number của Chứng thư số");
    public static ObjectError NOT_FOUND_CERT = new ObjectError(305, "Không tìm thấy Chứng thư số");
    public static ObjectError LOGIN_FAIL = new ObjectError(306, "Đăng nhập Token không thành công");
    public static ObjectError GENERATE_CSR_FAIL = new ObjectError(307, "Sinh CSR không thành công");
    public static ObjectError INSTALL_CERT_FAIL = new ObjectError(308, "Cài đặt CTS không thành công");
    public static ObjectError CLOSE_APP_FAIL = new ObjectError(309, "Đóng ứng dụng không thành công");
    public static ObjectError URL_PAY_NULL = new ObjectError(310, "Thiếu thông tin đường dẫn thanh toán Viettel Pay");

    /**
     * Codes 400 to 407 describe signing failures, including a wrong PIN, a locked device, a
     * certificate without a private key and a removed token; 410 to 431 then pair a failure, an
     * invalid value and a missing value for hash, data and file input.
     */
    public static ObjectError HASH_ALG_INVALID = new ObjectError(400, "Hash Algorith không hợp lệ");
    public static ObjectError USER_CANCLE_SIGN = new ObjectError(401, "Người dùng hủy ký số");
    public static ObjectError PIN_INVALID = new ObjectError(402, "Mã PIN không chính xác");
    public static ObjectError USB_LOCKED = new ObjectError(403, "Thiết bị đã bị KHÓA do nhập sai mã PIN nhiều lần, liên hệ nhà cung cấp để mở khóa thiết bị");
    public static ObjectError SIGN_ERROR= new ObjectError(404, "Ký không thành công");
    public static ObjectError CERT_NOT_KEY_PAIR = new ObjectError(405, "Chứng thư số không hợp lệ - Không có khóa bí mật (Private Key) tương ứng!");
    public static ObjectError GET_KEY_TOKEN_ERROR = new ObjectError(406, "Truy cập Token không thành công");
    public static ObjectError TOKEN_HAS_BEEN_REMOVED = new ObjectError(407, "Không tìm thấy thiết bị ký, vui lòng kiểm tra kết nối đến thiết bị!");
    public static ObjectError SIGN_HASH_BASE64_ERROR = new ObjectError(410, "Ký mã Hash không thành công");
    public static ObjectError HASH_BASE64_INVALID = new ObjectError(411, "Hash Base64 không hợp lệ");
    public static ObjectError HASH_BASE64_NULL = new ObjectError(412, "Thiếu Hash Base64");

    public static ObjectError SIGN_DATA_BASE64_ERROR = new ObjectError(420, "Ký Data không thành công");
    public static ObjectError DATA_BASE64_INVALID = new ObjectError(421, "Data Base64 không hợp lệ");
    public static ObjectError DATA_BASE64_NULL = new ObjectError(422, "Thiếu Data Base64");

    public static ObjectError FILE_BASE64_INVALID = new ObjectError(430, "File Base64 không hợp lệ");
    public static ObjectError FILE_BASE64_NULL = new ObjectError(431, "Thiếu File Base64");

    public static ObjectError TOOL_NEW_VERSION = new ObjectError(432, "Hệ thống có phiên bản mới");
    public static ObjectError TOOL_IS_UPDATE = new ObjectError(433, "Hệ thống đang nâng cấp");

    public static ObjectError USB_IS_EMPTY_CERT = new ObjectError(434, "USB Token không có chứng thư số, vui lòng chọn USB Token khác!");
    public static ObjectError  OFFSET_EMPTY_NULL= new ObjectError(435, "Thiếu tham số đầu vào");
    public static ObjectError INSTALL_CERT_OFFSET_ERROR = new ObjectError(436, "Cài đặt chứng thư số không thành công");

    private int errorCode;
    private String errorDesc;

    /**
     * Stores the code and description exactly as given. No range or uniqueness check is made, so a
     * new entry can reuse an existing code.
     */
    public ObjectError(int errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The catalogue entries are shared objects, so calling this on one alters it for every later
     * reader. For example, SUCCESS.setErrorCode(0) makes SUCCESS report 0 everywhere.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

}
