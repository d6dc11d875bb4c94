// Part of the BCCS stand-in (not the provider's system): answers each call from what it was sent and the data
// file, keeping orders, renewal requests, CSRs, change transactions and offsets per certificate serial in memory.
package stubs.bccs;

import com.viettel.ca.ws.Area;
import com.viettel.ca.ws.BccsService;
import com.viettel.ca.ws.CustomerCa;
import com.viettel.ca.ws.Reason;
import com.viettel.ca.ws.Record;
import com.viettel.ca.ws.RequestToolOffsetCertResponse;
import com.viettel.ca.ws.ResultCaDigitalResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.jws.WebService;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(endpointInterface = "com.viettel.ca.ws.BccsService", targetNamespace = BccsService.NAMESPACE,
        serviceName = BccsService.SERVICE_NAME, portName = BccsService.PORT_NAME)
public class BccsServiceImpl implements BccsService {

    private static final Logger logger = LoggerFactory.getLogger(BccsServiceImpl.class);

    static final String OK = "00";
    static final String NOT_FOUND = "01";
    static final String UNPAID = "02";
    static final String INVALID = "03";
    static final String BAD_SIGNATURE = "04";
    static final String NO_CSR = "05";
    static final String UNKNOWN = "06";
    static final String DONE = "07";

    static final String TOOL_OK = "SUCCESS_TOOL_00";
    static final String TOOL_BAD_CERT = "ERR_TOOL_001";
    static final String TOOL_UNKNOWN_STAFF = "ERR_TOOL_002";
    static final String TOOL_NOT_REQUESTED = "ERR_TOOL_004";
    static final String TOOL_BAD_SIGNATURE = "ERR_TOOL_010";
    static final String TOOL_BAD_CSR = "ERR_TOOL_011";
    static final String TOOL_INSTALL_FAILED = "ERR_TOOL_019";
    static final String TOOL_NOT_FOUND = "ERR_TOOL_020";
    static final String TOOL_BAD_STATUS = "ERR_TOOL_021";
    static final String TOOL_NOT_ELIGIBLE = "ERR_TOOL_026";
    static final String TOOL_INSTALLED = "ERR_TOOL_030";
    static final String TOOL_ISSUED = "ERR_TOOL_031";

    private final BccsCa ca;
    private final Properties data;
    private final String address;
    private long lastId = 1000;

    private final Map<String, List<Area>> areaChildren = new HashMap<>();
    private final Map<String, String> areaParent = new HashMap<>();
    private final Map<String, Area> areas = new HashMap<>();

    // kept per certificate serial (lower-case hex)
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Renewal> renewals = new HashMap<>();
    private final Map<String, String[]> supportInfo = new HashMap<>();
    private final Map<String, Change> changes = new HashMap<>();
    private final Map<String, Offset> offsets = new HashMap<>();
    private final Map<String, Issued> issued = new HashMap<>();

    private static class Order {
        String orderId;
        List<Area> area;
    }

    private static class Renewal {
        String orderId;
        Reason reason;
        String staffCode;
        byte[] pyc;
        String signedForm;
        boolean paid;
        PublicKey csrKey;
        X509Certificate newCert;
        byte[] bbbg;
    }

    private static class Change {
        String transId;
        X509Certificate oldCert;
        CustomerCa customer;
        List<Record> records;
        byte[] pyc;
        boolean pycSigned;
        PublicKey csrKey;
        byte[] bbbg;
        X509Certificate newCert;
    }

    private static class Offset {
        X509Certificate oldCert;
        byte[] challenge;
        X509Certificate newCert;
        Long importStatus;
    }

    private static class Issued {
        X509Certificate cert;
        String kind;
        String oldSerial;
        CustomerCa customer;
    }

    BccsServiceImpl(BccsCa ca, Properties data, String address) {
        this.ca = ca;
        this.data = data;
        this.address = address;
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("area.")) {
                String parent = key.substring("area.".length());
                List<Area> children = new ArrayList<>();
                for (String[] item : items(key)) {
                    Area area = new Area(item[0], item[1]);
                    children.add(area);
                    areas.put(area.getCode(), area);
                    areaParent.put(area.getCode(), parent);
                }
                areaChildren.put(parent, children);
            }
        }
    }

    // ---------------------------------------------------------------- look-ups

    @Override
    public synchronized ResultCaDigitalResponse searchCertInfo(String tin, String idNo, String serialCts,
            String clientType, String clientCert) {
        X509Certificate cert = clientCert(serialCts, clientCert);
        if (cert == null) {
            return badCert(serialCts);
        }
        ResultCaDigitalResponse response = result(OK, null);
        response.setCustomerCa(customerOf(cert));
        if (cert.getNotAfter().before(new Date())) {
            response.setStatusCts(2L);
            response.setDescription("Chứng thư số đã hết hạn");
        } else if (isDueForOffset(cert)) {
            response.setStatusCts(3L);
            response.setDescription("Chứng thư số thuộc diện cấp bù");
        } else {
            response.setStatusCts(1L);
            response.setDescription("Chứng thư số còn hiệu lực");
        }
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse getListMonthCa(String serialCts, String idNo, String tin,
            String clientType, String clientCert) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        ResultCaDigitalResponse response = result(OK, "Thành công");
        response.setLstMonth(months());
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse getlstReason(Long requestType, Long equipmentType, String serialCts,
            String idNo, String tin, String profileMonth, Long telServiceId, String actionCode, String staffCode,
            String promotionCode, String clientType, String clientCert) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        if (profileMonth == null || !months().contains(profileMonth.trim())) {
            return result(INVALID, "Số tháng gia hạn không hợp lệ: " + profileMonth);
        }
        ResultCaDigitalResponse response = result(OK, "Thành công");
        if (!isBlank(staffCode)) {
            String[] staff = staff(staffCode);
            if (staff == null) {
                return result(UNKNOWN, "Không tìm thấy nhân viên: " + staffCode);
            }
            response.setStaffCode(staffCode.trim());
            response.setStaffName(staff[0]);
            response.setShopName(staff.length > 1 ? staff[1] : null);
        }
        long percent = 0;
        if (!isBlank(promotionCode)) {
            String value = data.getProperty("promotion." + promotionCode.trim());
            if (value == null) {
                return result(UNKNOWN, "Mã khuyến mại không hợp lệ: " + promotionCode);
            }
            percent = Long.parseLong(value.trim());
        }
        List<Reason> reasons = new ArrayList<>();
        for (Reason reason : reasons("reason.")) {
            if (reason.getProfileMonth().equals(profileMonth.trim())) {
                reason.setPrice(reason.getPrice() * (100 - percent) / 100);
                reasons.add(reason);
            }
        }
        response.setLstReason(reasons);
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse getLstPackageDigital(String actionCode, Long custType,
            Long equipmentType, String serviceCode) {
        if (custType == null) {
            return result(INVALID, "Thiếu loại khách hàng");
        }
        List<Reason> packages = new ArrayList<>();
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            if (key.startsWith("package.") && fields(key)[0].equals(String.valueOf(custType))) {
                packages.add(reason(key));
            }
        }
        ResultCaDigitalResponse response = result(OK, "Thành công");
        response.setLstPackage(packages);
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse getPriceForReasonId(Long reasonId) {
        Reason reason = findReason(reasonId);
        if (reason == null) {
            return result(UNKNOWN, "Không tìm thấy lý do gia hạn: " + reasonId);
        }
        ResultCaDigitalResponse response = result(OK, "Thành công");
        response.setPrice(reason.getPrice());
        response.setLstReason(Collections.singletonList(reason));
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse searchInfoAM(String staffCode, String serialCts, String clientCert) {
        String[] staff = staff(staffCode);
        if (staff == null) {
            return result(UNKNOWN, "Không tìm thấy nhân viên: " + staffCode);
        }
        ResultCaDigitalResponse response = result(OK, "Thành công");
        response.setStaffCode(staffCode.trim());
        response.setStaffName(staff[0]);
        response.setShopName(staff.length > 1 ? staff[1] : null);
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse getListProfileUploadForExtendTool(Long custType, Long requestType) {
        if (custType == null || requestType == null) {
            return result(INVALID, "Thiếu loại khách hàng hoặc loại yêu cầu");
        }
        String key = "profile." + custType + "." + requestType;
        if (data.getProperty(key) == null) {
            return result(NOT_FOUND, "Không có danh mục hồ sơ cho loại khách hàng " + custType
                    + ", loại yêu cầu " + requestType);
        }
        List<Record> records = new ArrayList<>();
        for (String[] item : items(key)) {
            records.add(new Record(item[0], item[1]));
        }
        ResultCaDigitalResponse response = result(OK, "Thành công");
        response.setLstRecord(records);
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse checkUserDtv(String inputUser, String inputUserMg, String serialCts) {
        if (isBlank(inputUser)) {
            return result(INVALID, "Thiếu tài khoản DTV");
        }
        String manager = data.getProperty("dtv." + inputUser.trim());
        if (manager == null) {
            return result(UNKNOWN, "Tài khoản DTV không tồn tại: " + inputUser);
        }
        if (!isBlank(inputUserMg) && !manager.trim().equals(inputUserMg.trim())) {
            return result(UNKNOWN, "Tài khoản " + inputUserMg + " không quản lý tài khoản DTV " + inputUser);
        }
        return result(OK, "Tài khoản DTV hợp lệ");
    }

    // ---------------------------------------------------------------- areas and orders

    @Override
    public synchronized ResultCaDigitalResponse getlistProvinceToolGH() {
        ResultCaDigitalResponse response = result(OK, "Thành công");
        response.setLstArea(areaChildren.getOrDefault("root", new ArrayList<>()));
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse getlistAreaInsByParentCodeToolGH(String areaCode) {
        if (isBlank(areaCode) || !areas.containsKey(areaCode.trim())) {
            return result(INVALID, "Mã địa bàn không hợp lệ: " + areaCode);
        }
        ResultCaDigitalResponse response = result(OK, "Thành công");
        response.setLstArea(areaChildren.getOrDefault(areaCode.trim(), new ArrayList<>()));
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse getAreaByProvinceDistrictPrecinctToolGH(String province,
            String district) {
        if (isBlank(province) || isBlank(district) || !province.trim().equals(areaParent.get(district.trim()))) {
            return result(INVALID, "Quận/huyện " + district + " không thuộc tỉnh/thành phố " + province);
        }
        ResultCaDigitalResponse response = result(OK, "Thành công");
        response.setLstArea(areaChildren.getOrDefault(district.trim(), new ArrayList<>()));
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse savePreOrderExtendTool(String serialCts, String idNo, String tin,
            String staffCode, String clientType, String clientCert, String areaCode, String district,
            String province, String precinct) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        String code = isBlank(precinct) ? areaCode : precinct;
        List<Area> path = isBlank(code) ? null : areaPath(code.trim());
        if (path == null || path.size() != 3 || !path.get(0).getCode().equals(trim(province))
                || !path.get(1).getCode().equals(trim(district))) {
            return result(INVALID, "Địa bàn không hợp lệ: " + province + "/" + district + "/" + code);
        }
        Order order = orders.computeIfAbsent(key(serialCts), serial -> new Order());
        if (order.orderId == null) {
            order.orderId = nextId("DH");
        }
        order.area = path;
        return orderResult(order, "Lưu đơn hàng thành công");
    }

    @Override
    public synchronized ResultCaDigitalResponse updateOrderExtendTool(String serialCts, String idNo, String tin,
            String staffCode, String clientType, String clientCert, String areaCode) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        Order order = orders.get(key(serialCts));
        if (order == null) {
            return result(NOT_FOUND, "Không tìm thấy đơn hàng của chứng thư số " + serialCts);
        }
        List<Area> path = isBlank(areaCode) ? null : areaPath(areaCode.trim());
        if (path == null) {
            return result(INVALID, "Mã địa bàn không hợp lệ: " + areaCode);
        }
        order.area = path;
        return orderResult(order, "Cập nhật đơn hàng thành công");
    }

    @Override
    public synchronized ResultCaDigitalResponse cancelOrderExtendTool(String serialCts, String idNo, String tin,
            String staffCode, String clientType, String clientCert) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        Order order = orders.remove(key(serialCts));
        if (order == null) {
            return result(NOT_FOUND, "Không tìm thấy đơn hàng của chứng thư số " + serialCts);
        }
        return orderResult(order, "Hủy đơn hàng thành công");
    }

    // ---------------------------------------------------------------- renewal ("extend")

    @Override
    public synchronized ResultCaDigitalResponse checkExistRequest(String serialCts, String idNo, String tin,
            String clientType, String clientCert) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        Renewal renewal = renewals.get(key(serialCts));
        if (renewal == null) {
            ResultCaDigitalResponse response = result(OK, "Không có yêu cầu gia hạn");
            response.setStatusRequest(0L);
            response.setStatusCert(0L);
            return response;
        }
        ResultCaDigitalResponse response = renewalResult(renewal, renewal.pyc == null ? "Không có yêu cầu gia hạn"
                : "Có yêu cầu gia hạn đang mở");
        if (renewal.reason != null) {
            response.setPrice(renewal.reason.getPrice());
            response.setLstReason(Collections.singletonList(renewal.reason));
        }
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse getContractForm(String serialCts, String idNo, String tin,
            String profileMonth, Long reasonId, String staffCode, String emailEinvoice, String taxEinvoice,
            String nameEinvoice, String addressEinvoice, String telePhone, String buyerEinvoice, String clientType,
            String clientCert, Long statusProcessOrder) {
        X509Certificate cert = clientCert(serialCts, clientCert);
        if (cert == null) {
            return badCert(serialCts);
        }
        Reason reason = findReason(reasonId);
        if (reason == null) {
            return result(UNKNOWN, "Không tìm thấy lý do gia hạn: " + reasonId);
        }
        if (!isBlank(profileMonth) && !profileMonth.trim().equals(reason.getProfileMonth())) {
            return result(INVALID, "Lý do gia hạn " + reasonId + " không dành cho " + profileMonth + " tháng");
        }
        String[] staff = isBlank(staffCode) ? null : staff(staffCode);
        if (!isBlank(staffCode) && staff == null) {
            return result(UNKNOWN, "Không tìm thấy nhân viên: " + staffCode);
        }
        Renewal renewal = renewals.get(key(serialCts));
        if (renewal == null || renewal.newCert != null) {
            renewal = newRenewal(serialCts);
        }
        renewal.reason = reason;
        renewal.signedForm = null;
        renewal.paid = false;
        renewal.staffCode = trim(staffCode);
        CustomerCa customer = customerOf(cert);
        Map<String, String> lines = new LinkedHashMap<>();
        lines.put("Mã đơn hàng", renewal.orderId);
        lines.put("Serial chứng thư số", key(serialCts));
        lines.put("Chủ thể", customer.getName());
        lines.put("Mã số thuế", customer.getTin());
        lines.put("CMND/CCCD", customer.getIdNo());
        lines.put("Gói gia hạn", reason.getName());
        lines.put("Số tháng", reason.getProfileMonth());
        lines.put("Giá (VNĐ)", String.valueOf(reason.getPrice()));
        lines.put("Nhân viên", staff == null ? "" : trim(staffCode) + " - " + staff[0]);
        lines.put("Email nhận hóa đơn", emailEinvoice);
        lines.put("Mã số thuế trên hóa đơn", taxEinvoice);
        lines.put("Tên trên hóa đơn", nameEinvoice);
        lines.put("Địa chỉ trên hóa đơn", addressEinvoice);
        lines.put("Điện thoại", telePhone);
        lines.put("Người mua hàng", buyerEinvoice);
        try {
            renewal.pyc = BccsCa.pdf("PHIẾU YÊU CẦU GIA HẠN CHỨNG THƯ SỐ", lines);
        } catch (Exception ex) {
            logger.error("getContractForm ERROR", ex);
            return result(INVALID, "Không tạo được phiếu yêu cầu: " + ex.getMessage());
        }
        ResultCaDigitalResponse response = renewalResult(renewal, "Tạo phiếu yêu cầu thành công");
        response.setUrlPYC(base64(renewal.pyc));
        response.setPrice(reason.getPrice());
        response.setLstReason(Collections.singletonList(reason));
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse generatePYC() {
        Map<String, String> lines = new LinkedHashMap<>();
        for (String label : new String[]{"Mã đơn hàng", "Serial chứng thư số", "Chủ thể", "Mã số thuế", "CMND/CCCD",
                "Gói gia hạn", "Số tháng", "Giá (VNĐ)", "Email nhận hóa đơn", "Điện thoại"}) {
            lines.put(label, "");
        }
        try {
            ResultCaDigitalResponse response = result(OK, "Thành công");
            response.setUrlPYC(base64(BccsCa.pdf("PHIẾU YÊU CẦU GIA HẠN CHỨNG THƯ SỐ", lines)));
            return response;
        } catch (Exception ex) {
            logger.error("generatePYC ERROR", ex);
            return result(INVALID, "Không tạo được phiếu yêu cầu: " + ex.getMessage());
        }
    }

    @Override
    public synchronized ResultCaDigitalResponse sendSignedContractForm(String serialCts, String idNo, String tin,
            String contractFormSigned, String staffCode, String clientType, String clientCert, String returnUrl,
            String cancelUrl) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        Renewal renewal = renewals.get(key(serialCts));
        if (renewal == null || renewal.pyc == null) {
            return result(NOT_FOUND, "Chưa có phiếu yêu cầu gia hạn cho chứng thư số " + serialCts);
        }
        byte[] signedForm;
        try {
            signedForm = Base64.getMimeDecoder().decode(contractFormSigned);
        } catch (Exception ex) {
            signedForm = new byte[0];
        }
        if (signedForm.length == 0) {
            return result(INVALID, "Phiếu yêu cầu đã ký không hợp lệ");
        }
        renewal.signedForm = contractFormSigned;
        ResultCaDigitalResponse response = renewalResult(renewal, "Nhận phiếu yêu cầu đã ký thành công");
        response.setUrlPay(address + "/pay?orderId=" + renewal.orderId + "&amount=" + renewal.reason.getPrice()
                + "&returnUrl=" + encode(returnUrl) + "&cancelUrl=" + encode(cancelUrl));
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse checkTransactionVtpay(String serialCts, String idNo, String tin,
            String clientType, String clientCert) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        Renewal renewal = renewals.get(key(serialCts));
        if (renewal == null || renewal.signedForm == null) {
            return result(NOT_FOUND, "Không có giao dịch thanh toán cho chứng thư số " + serialCts);
        }
        ResultCaDigitalResponse response = renewalResult(renewal, renewal.paid ? "Giao dịch đã thanh toán"
                : "Giao dịch chưa được thanh toán");
        response.setErrorCode(renewal.paid ? OK : UNPAID);
        return response;
    }

    synchronized boolean markPaid(String serial) {
        Renewal renewal = renewals.get(key(serial));
        if (renewal == null || renewal.signedForm == null) {
            return false;
        }
        renewal.paid = true;
        return true;
    }

    @Override
    public synchronized ResultCaDigitalResponse sendCsr(String serialCts, String idNo, String tin, String csr,
            String staffCode, String clientType, String clientCert) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        JcaPKCS10CertificationRequest request = isBlank(csr) ? null : BccsCa.parseCsr(csr);
        if (request == null) {
            return result(INVALID, "CSR không hợp lệ");
        }
        Renewal renewal = renewals.get(key(serialCts));
        if (renewal == null || renewal.newCert != null) {
            renewal = newRenewal(serialCts);
        }
        try {
            renewal.csrKey = request.getPublicKey();
        } catch (Exception ex) {
            return result(INVALID, "CSR không hợp lệ: " + ex.getMessage());
        }
        return renewalResult(renewal, "Nhận CSR thành công");
    }

    @Override
    public synchronized ResultCaDigitalResponse checkCertStatus(String serialCts, String idNo, String tin,
            String staffCode, String clientType, String clientCert) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        Renewal renewal = renewals.get(key(serialCts));
        if (renewal == null) {
            ResultCaDigitalResponse response = result(OK, "Chưa nhận CSR");
            response.setStatusRequest(0L);
            response.setStatusCert(0L);
            return response;
        }
        return renewalResult(renewal, renewal.newCert != null ? "Đã cấp chứng thư số"
                : renewal.csrKey != null ? "Đã nhận CSR, chờ cấp chứng thư số" : "Chưa nhận CSR");
    }

    @Override
    public synchronized ResultCaDigitalResponse getCert(String serialCts, String idNo, String tin,
            String recordFormSigned, String staffCode, String emailEinvoice, String clientType, String clientCert) {
        X509Certificate cert = clientCert(serialCts, clientCert);
        if (cert == null) {
            return badCert(serialCts);
        }
        Renewal renewal = renewals.get(key(serialCts));
        if (renewal == null || !renewal.paid) {
            return result(UNPAID, "Yêu cầu gia hạn của chứng thư số " + serialCts + " chưa được thanh toán");
        }
        if (renewal.csrKey == null) {
            return result(NO_CSR, "Chưa có CSR cho chứng thư số " + serialCts);
        }
        try {
            if (renewal.newCert == null) {
                int months = renewal.reason == null ? 12 : Integer.parseInt(renewal.reason.getProfileMonth());
                Date now = new Date();
                renewal.newCert = issue("extend", cert, BccsCa.subjectOf(cert), renewal.csrKey, now,
                        addMonths(now, months), null);
                Map<String, String> lines = new LinkedHashMap<>();
                lines.put("Mã đơn hàng", renewal.orderId);
                lines.put("Chủ thể", customerOf(cert).getName());
                lines.put("Serial chứng thư số cũ", key(serialCts));
                lines.put("Serial chứng thư số mới", BccsCa.serialHex(renewal.newCert.getSerialNumber()));
                lines.put("Hiệu lực từ", format(renewal.newCert.getNotBefore()));
                lines.put("Hiệu lực đến", format(renewal.newCert.getNotAfter()));
                lines.put("Email", emailEinvoice);
                renewal.bbbg = BccsCa.pdf("BIÊN BẢN BÀN GIAO CHỨNG THƯ SỐ", lines);
            }
        } catch (Exception ex) {
            logger.error("getCert ERROR", ex);
            return result(INVALID, "Không cấp được chứng thư số: " + ex.getMessage());
        }
        ResultCaDigitalResponse response = renewalResult(renewal, "Cấp chứng thư số thành công");
        response.setCert(base64(encoded(renewal.newCert)));
        response.setUrlBBBG(base64(renewal.bbbg));
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse sendInfoForSupport(String serialCts, String idNo, String tin,
            String emailEinvoice, String telePhone, String clientType, String clientCert) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        if (isBlank(emailEinvoice) && isBlank(telePhone)) {
            return result(INVALID, "Thiếu email và số điện thoại");
        }
        if (!isBlank(emailEinvoice) && !emailEinvoice.contains("@")) {
            return result(INVALID, "Email không hợp lệ: " + emailEinvoice);
        }
        supportInfo.put(key(serialCts), new String[]{trim(emailEinvoice), trim(telePhone)});
        return result(OK, "Đã ghi nhận thông tin hỗ trợ");
    }

    // ---------------------------------------------------------------- change of customer details

    @Override
    public synchronized ResultCaDigitalResponse generatePYCChangeCustInfo(String serialCts, String clientCert,
            CustomerCa customerCa, List<Record> listRecord) {
        X509Certificate cert = clientCert(serialCts, clientCert);
        if (cert == null) {
            return badCert(serialCts);
        }
        if (customerCa == null || isBlank(customerCa.getName())) {
            return result(INVALID, "Thiếu thông tin khách hàng mới");
        }
        Change change = new Change();
        change.transId = nextId("TD");
        change.oldCert = cert;
        change.customer = customerCa;
        change.records = listRecord == null ? new ArrayList<>() : listRecord;
        Map<String, String> lines = new LinkedHashMap<>();
        lines.put("Mã giao dịch", change.transId);
        lines.put("Serial chứng thư số", key(serialCts));
        lines.put("Tên hiện tại", customerOf(cert).getName());
        putCustomer(lines, customerCa);
        int index = 1;
        for (Record record : change.records) {
            lines.put("Hồ sơ " + index++, (record.getType() == null ? "" : record.getType() + " - ")
                    + record.getName());
        }
        try {
            change.pyc = BccsCa.pdf("PHIẾU YÊU CẦU THAY ĐỔI THÔNG TIN CHỨNG THƯ SỐ", lines);
            changes.put(key(serialCts), change);
            ResultCaDigitalResponse response = changeResult(change, "Tạo phiếu yêu cầu thành công");
            response.setUrlPYC(base64(change.pyc));
            response.setHash(base64(BccsCa.sha256(change.pyc)));
            return response;
        } catch (Exception ex) {
            logger.error("generatePYCChangeCustInfo ERROR", ex);
            return result(INVALID, "Không tạo được phiếu yêu cầu: " + ex.getMessage());
        }
    }

    @Override
    public synchronized ResultCaDigitalResponse signPycChangeCustInfo(String serialCts, String signatureBase64,
            String clientCert, String transId) {
        X509Certificate cert = clientCert(serialCts, clientCert);
        if (cert == null) {
            return badCert(serialCts);
        }
        Change change = change(serialCts, transId);
        if (change == null) {
            return result(NOT_FOUND, "Không tìm thấy giao dịch " + transId + " của chứng thư số " + serialCts);
        }
        try {
            if (isBlank(signatureBase64)
                    || !BccsCa.verifySha256Hash(cert, BccsCa.sha256(change.pyc), signatureBase64)) {
                return result(BAD_SIGNATURE, "Chữ ký phiếu yêu cầu không hợp lệ");
            }
        } catch (Exception ex) {
            return result(BAD_SIGNATURE, "Chữ ký phiếu yêu cầu không hợp lệ: " + ex.getMessage());
        }
        change.pycSigned = true;
        return changeResult(change, "Ký phiếu yêu cầu thành công");
    }

    @Override
    public synchronized ResultCaDigitalResponse checkExistRequestChangeCustomer(String serialCts) {
        Change change = changes.get(key(serialCts));
        if (change == null) {
            ResultCaDigitalResponse response = result(OK, "Không có yêu cầu thay đổi thông tin");
            response.setStatusRequest(0L);
            return response;
        }
        ResultCaDigitalResponse response = changeResult(change, "Có yêu cầu thay đổi thông tin đang mở");
        response.setLstRecord(change.records);
        return response;
    }

    @Override
    public synchronized ResultCaDigitalResponse generateCSRForChangeCust(String serialCts, String idNo, String tin,
            String csr, String staffCode, String clientCert, String transId) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        Change change = change(serialCts, transId);
        if (change == null) {
            return result(NOT_FOUND, "Không tìm thấy giao dịch " + transId + " của chứng thư số " + serialCts);
        }
        if (!change.pycSigned) {
            return result(INVALID, "Phiếu yêu cầu chưa được ký");
        }
        if (change.newCert != null) {
            return result(DONE, "Giao dịch đã được cấp chứng thư số");
        }
        JcaPKCS10CertificationRequest request = isBlank(csr) ? null : BccsCa.parseCsr(csr);
        if (request == null) {
            return result(INVALID, "CSR không hợp lệ");
        }
        try {
            change.csrKey = request.getPublicKey();
        } catch (Exception ex) {
            return result(INVALID, "CSR không hợp lệ: " + ex.getMessage());
        }
        change.bbbg = null;
        return changeResult(change, "Nhận CSR thành công");
    }

    @Override
    public synchronized ResultCaDigitalResponse checkCertStatusForChangeCust(String serialCts, String idNo,
            String tin, String staffCode, String clientCert, String transId) {
        if (clientCert(serialCts, clientCert) == null) {
            return badCert(serialCts);
        }
        Change change = change(serialCts, transId);
        if (change == null) {
            return result(NOT_FOUND, "Không tìm thấy giao dịch " + transId + " của chứng thư số " + serialCts);
        }
        if (change.csrKey == null) {
            return changeResult(change, "Chưa nhận CSR");
        }
        try {
            if (change.bbbg == null) {
                Map<String, String> lines = new LinkedHashMap<>();
                lines.put("Mã giao dịch", change.transId);
                lines.put("Serial chứng thư số", key(serialCts));
                lines.put("Tên hiện tại", customerOf(change.oldCert).getName());
                putCustomer(lines, change.customer);
                lines.put("Ngày lập", format(new Date()));
                change.bbbg = BccsCa.pdf("BIÊN BẢN BÀN GIAO CHỨNG THƯ SỐ (THAY ĐỔI THÔNG TIN)", lines);
            }
            ResultCaDigitalResponse response = changeResult(change, change.newCert != null
                    ? "Đã cấp chứng thư số" : "Đã nhận CSR, chờ ký biên bản bàn giao");
            response.setUrlBBBG(base64(change.bbbg));
            response.setHash(base64(BccsCa.sha256(change.bbbg)));
            return response;
        } catch (Exception ex) {
            logger.error("checkCertStatusForChangeCust ERROR", ex);
            return result(INVALID, "Không tạo được biên bản bàn giao: " + ex.getMessage());
        }
    }

    @Override
    public synchronized ResultCaDigitalResponse signBBBGChangeCustInfo(String serialCts, String signatureBase64,
            String clientCert, String transId) {
        X509Certificate cert = clientCert(serialCts, clientCert);
        if (cert == null) {
            return badCert(serialCts);
        }
        Change change = change(serialCts, transId);
        if (change == null) {
            return result(NOT_FOUND, "Không tìm thấy giao dịch " + transId + " của chứng thư số " + serialCts);
        }
        if (change.csrKey == null) {
            return result(NO_CSR, "Chưa có CSR cho giao dịch " + transId);
        }
        if (change.bbbg == null) {
            return result(NOT_FOUND, "Chưa có biên bản bàn giao cho giao dịch " + transId);
        }
        try {
            if (isBlank(signatureBase64)
                    || !BccsCa.verifySha256Hash(cert, BccsCa.sha256(change.bbbg), signatureBase64)) {
                return result(BAD_SIGNATURE, "Chữ ký biên bản bàn giao không hợp lệ");
            }
            if (change.newCert == null) {
                X500Name subject = BccsCa.withCommonName(BccsCa.subjectOf(cert), change.customer.getName().trim());
                Date now = new Date();
                change.newCert = issue("change", cert, subject, change.csrKey, now, endOf(cert), change.customer);
            }
        } catch (Exception ex) {
            logger.error("signBBBGChangeCustInfo ERROR", ex);
            return result(INVALID, "Không cấp được chứng thư số: " + ex.getMessage());
        }
        ResultCaDigitalResponse response = changeResult(change, "Cấp chứng thư số thành công");
        response.setCert(base64(encoded(change.newCert)));
        response.setUrlBBBG(base64(change.bbbg));
        return response;
    }

    // ---------------------------------------------------------------- offset (compensation issuance)

    @Override
    public synchronized RequestToolOffsetCertResponse checkStaffOffset(String staffCode) {
        if (staff(staffCode) == null) {
            return offsetResult(TOOL_UNKNOWN_STAFF, "Mã nhân viên không tồn tại: " + staffCode);
        }
        return offsetResult(OK, "Mã nhân viên hợp lệ");
    }

    @Override
    public synchronized RequestToolOffsetCertResponse checkCertOffset(String cert) {
        X509Certificate oldCert = BccsCa.parseCert(cert);
        if (oldCert == null) {
            return offsetResult(TOOL_BAD_CERT, "Chứng thư số không hợp lệ");
        }
        if (!isOffsetCandidate(oldCert)) {
            return offsetResult(TOOL_NOT_ELIGIBLE, "Chứng thư số không thuộc diện cấp bù");
        }
        Offset offset = offsets.computeIfAbsent(serialOf(oldCert), serial -> new Offset());
        offset.oldCert = oldCert;
        RequestToolOffsetCertResponse response;
        if (offset.newCert == null) {
            offset.challenge = ca.randomBytes(32);
            response = offsetResult(TOOL_NOT_REQUESTED, "Chưa thực hiện gửi yêu cầu cấp bù");
            response.setDataRandom(base64(offset.challenge));
        } else if (Long.valueOf(1L).equals(offset.importStatus)) {
            response = offsetResult(TOOL_INSTALLED, "Chứng thư số đã cài đặt cấp bù thành công");
        } else if (Long.valueOf(2L).equals(offset.importStatus)) {
            response = offsetResult(TOOL_INSTALL_FAILED, "Chứng thư số cài đặt lỗi");
            response.setCert(base64(encoded(offset.newCert)));
        } else {
            response = offsetResult(TOOL_OK, "Chứng thư số đã cấp, chưa cài đặt");
            response.setCert(base64(encoded(offset.newCert)));
        }
        if (offset.newCert != null) {
            response.setSerialCtsNew(serialOf(offset.newCert));
            response.setSerialCtsOld(serialOf(oldCert));
        }
        response.setTimeExtend(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endOf(oldCert)));
        return response;
    }

    @Override
    public synchronized RequestToolOffsetCertResponse sendCsrOffset(String cert, String signature, String csr,
            String phoneNumber) {
        X509Certificate oldCert = BccsCa.parseCert(cert);
        if (oldCert == null) {
            return offsetResult(TOOL_BAD_CERT, "Chứng thư số không hợp lệ");
        }
        if (!isOffsetCandidate(oldCert)) {
            return offsetResult(TOOL_NOT_ELIGIBLE, "Chứng thư số không thuộc diện cấp bù");
        }
        Offset offset = offsets.get(serialOf(oldCert));
        if (offset != null && offset.newCert != null) {
            RequestToolOffsetCertResponse response = offsetResult(TOOL_ISSUED, "Chứng thư số đã được cấp bù");
            response.setCert(base64(encoded(offset.newCert)));
            return response;
        }
        if (offset == null || offset.challenge == null) {
            return offsetResult(TOOL_NOT_REQUESTED, "Chưa có dữ liệu xác thực, cần kiểm tra chứng thư số trước");
        }
        if (isBlank(signature) || !BccsCa.verifySha1(oldCert, offset.challenge, signature)) {
            return offsetResult(TOOL_BAD_SIGNATURE, "Chữ ký xác thực không hợp lệ");
        }
        JcaPKCS10CertificationRequest request = isBlank(csr) ? null : BccsCa.parseCsr(csr);
        if (request == null) {
            return offsetResult(TOOL_BAD_CSR, "CSR không hợp lệ");
        }
        try {
            offset.newCert = issue("offset", oldCert, BccsCa.subjectOf(oldCert), request.getPublicKey(), new Date(),
                    endOf(oldCert), null);
            offset.challenge = null;
        } catch (Exception ex) {
            logger.error("sendCsrOffset ERROR", ex);
            return offsetResult(TOOL_BAD_CSR, "Không cấp được chứng thư số: " + ex.getMessage());
        }
        RequestToolOffsetCertResponse response = offsetResult(TOOL_OK, "Cấp bù chứng thư số thành công");
        response.setCert(base64(encoded(offset.newCert)));
        response.setSerialCtsNew(serialOf(offset.newCert));
        response.setSerialCtsOld(serialOf(oldCert));
        return response;
    }

    @Override
    public synchronized RequestToolOffsetCertResponse updateStatusOffset(String cert, Long statusImportCts) {
        X509Certificate x509 = BccsCa.parseCert(cert);
        if (x509 == null) {
            return offsetResult(TOOL_BAD_CERT, "Chứng thư số không hợp lệ");
        }
        Issued newCert = issued.get(serialOf(x509));
        Offset offset = offsets.get(newCert != null ? newCert.oldSerial : serialOf(x509));
        if (offset == null || offset.newCert == null) {
            return offsetResult(TOOL_NOT_FOUND, "Không tìm thấy yêu cầu cấp bù của chứng thư số " + serialOf(x509));
        }
        if (!Long.valueOf(1L).equals(statusImportCts) && !Long.valueOf(2L).equals(statusImportCts)) {
            return offsetResult(TOOL_BAD_STATUS, "Trạng thái cài đặt không hợp lệ: " + statusImportCts);
        }
        offset.importStatus = statusImportCts;
        return offsetResult(TOOL_OK, "Cập nhật trạng thái cài đặt thành công");
    }

    @Override
    public synchronized RequestToolOffsetCertResponse getInfoSerialOffset(String serial) {
        Issued certificate = issued.get(key(serial));
        if (certificate == null) {
            return offsetResult(TOOL_NOT_FOUND, "Không tìm thấy chứng thư số " + serial);
        }
        RequestToolOffsetCertResponse response = offsetResult(TOOL_OK, "Thành công");
        response.setCustomerCa(certificate.customer != null ? certificate.customer : customerOf(certificate.cert));
        Long status = 1L;
        if ("offset".equals(certificate.kind)) {
            Long importStatus = offsets.get(certificate.oldSerial).importStatus;
            status = importStatus == null ? 0L : importStatus;
        }
        response.setStatus(status);
        response.setProductCode(data.getProperty("product." + certificate.kind));
        return response;
    }

    // ---------------------------------------------------------------- helpers

    private X509Certificate issue(String kind, X509Certificate oldCert, X500Name subject, PublicKey key,
            Date notBefore, Date notAfter, CustomerCa customer) throws Exception {
        X509Certificate cert = ca.issue(subject, key, notBefore, notAfter);
        Issued record = new Issued();
        record.cert = cert;
        record.kind = kind;
        record.oldSerial = serialOf(oldCert);
        record.customer = customer;
        issued.put(serialOf(cert), record);
        logger.info("BCCS stand-in issued " + kind + " certificate " + serialOf(cert) + " for " + serialOf(oldCert));
        return cert;
    }

    // a certificate of the test CA that the stand-in did not issue itself
    private boolean isOffsetCandidate(X509Certificate cert) {
        return ca.isIssuedByCa(cert) && !issued.containsKey(serialOf(cert));
    }

    private boolean isDueForOffset(X509Certificate cert) {
        Offset offset = offsets.get(serialOf(cert));
        return isOffsetCandidate(cert) && (offset == null || offset.newCert == null);
    }

    // the client's certificate when clientCert is one and its serial is serialCts, else null
    private X509Certificate clientCert(String serialCts, String clientCert) {
        X509Certificate cert = BccsCa.parseCert(clientCert);
        if (cert == null || !serialOf(cert).equals(key(serialCts))) {
            return null;
        }
        return cert;
    }

    private Change change(String serialCts, String transId) {
        Change change = changes.get(key(serialCts));
        return change != null && change.transId.equals(trim(transId)) ? change : null;
    }

    private static CustomerCa customerOf(X509Certificate cert) {
        CustomerCa customer = new CustomerCa();
        customer.setName(BccsCa.attribute(cert, BCStyle.CN));
        customer.setEmail(BccsCa.attribute(cert, BCStyle.E));
        String uid = BccsCa.attribute(cert, BCStyle.UID);
        if (uid != null && uid.startsWith("MST:")) {
            customer.setTin(uid.substring("MST:".length()));
        } else if (uid != null && uid.contains(":")) {
            customer.setIdNo(uid.substring(uid.indexOf(':') + 1));
        }
        return customer;
    }

    private static void putCustomer(Map<String, String> lines, CustomerCa customer) {
        lines.put("Tên mới", customer.getName());
        lines.put("Mã số thuế", customer.getTin());
        lines.put("CMND/CCCD", customer.getIdNo());
        lines.put("Địa chỉ", customer.getAddress());
        lines.put("Email", customer.getEmail());
        lines.put("Điện thoại", customer.getTelNumber());
    }

    private ResultCaDigitalResponse renewalResult(Renewal renewal, String description) {
        ResultCaDigitalResponse response = result(OK, description);
        response.setTransId(renewal.orderId);
        response.setStatusRequest(renewal.paid ? 3L : renewal.signedForm != null ? 2L : renewal.pyc != null ? 1L : 0L);
        response.setStatusCert(renewal.newCert != null ? 2L : renewal.csrKey != null ? 1L : 0L);
        return response;
    }

    // a new renewal request of that serial, under the id of its order when one was saved
    private Renewal newRenewal(String serialCts) {
        Renewal renewal = new Renewal();
        Order order = orders.get(key(serialCts));
        renewal.orderId = order != null ? order.orderId : nextId("DH");
        renewals.put(key(serialCts), renewal);
        return renewal;
    }

    private ResultCaDigitalResponse changeResult(Change change, String description) {
        ResultCaDigitalResponse response = result(OK, description);
        response.setTransId(change.transId);
        response.setCustomerCa(change.customer);
        response.setStatusRequest(change.pycSigned ? 2L : 1L);
        response.setStatusCert(change.newCert != null ? 2L : change.csrKey != null ? 1L : 0L);
        return response;
    }

    private static ResultCaDigitalResponse orderResult(Order order, String description) {
        ResultCaDigitalResponse response = result(OK, description);
        response.setTransId(order.orderId);
        response.setLstArea(order.area);
        return response;
    }

    private static ResultCaDigitalResponse result(String errorCode, String description) {
        ResultCaDigitalResponse response = new ResultCaDigitalResponse();
        response.setErrorCode(errorCode);
        response.setDescription(description);
        return response;
    }

    private static ResultCaDigitalResponse badCert(String serialCts) {
        return result(INVALID, "Chứng thư số không hợp lệ hoặc không phải serial " + serialCts);
    }

    private static RequestToolOffsetCertResponse offsetResult(String errorCode, String description) {
        RequestToolOffsetCertResponse response = new RequestToolOffsetCertResponse();
        response.setErrorCode(errorCode);
        response.setDescription(description);
        return response;
    }

    // from the root to that area, or null for an unknown code
    private List<Area> areaPath(String code) {
        if (!areas.containsKey(code)) {
            return null;
        }
        List<Area> path = new ArrayList<>();
        for (String current = code; areas.containsKey(current); current = areaParent.get(current)) {
            path.add(0, areas.get(current));
        }
        return path;
    }

    private List<String> months() {
        List<String> months = new ArrayList<>();
        for (String month : data.getProperty("months", "12").split(";")) {
            months.add(month.trim());
        }
        return months;
    }

    private String[] staff(String staffCode) {
        String value = isBlank(staffCode) ? null : data.getProperty("staff." + staffCode.trim());
        return value == null ? null : value.split("\\|");
    }

    private List<Reason> reasons(String prefix) {
        List<Reason> reasons = new ArrayList<>();
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                reasons.add(reason(key));
            }
        }
        return reasons;
    }

    // reason.<id>=<months>|<name>|<price> or package.<id>=<custType>|<months>|<name>|<price>
    private Reason reason(String key) {
        String[] fields = fields(key);
        int first = key.startsWith("package.") ? 1 : 0;
        return new Reason(Long.valueOf(key.substring(key.indexOf('.') + 1)), fields[first + 1], fields[first],
                Long.valueOf(fields[first + 2]));
    }

    private Reason findReason(Long reasonId) {
        if (reasonId == null) {
            return null;
        }
        for (String prefix : new String[]{"reason.", "package."}) {
            if (data.getProperty(prefix + reasonId) != null) {
                return reason(prefix + reasonId);
            }
        }
        return null;
    }

    private String[] fields(String key) {
        String[] fields = data.getProperty(key).split("\\|");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }

    private List<String[]> items(String key) {
        List<String[]> items = new ArrayList<>();
        for (String item : data.getProperty(key, "").split(";")) {
            if (item.contains(":")) {
                items.add(new String[]{item.substring(0, item.indexOf(':')).trim(),
                        item.substring(item.indexOf(':') + 1).trim()});
            }
        }
        return items;
    }

    private String nextId(String prefix) {
        return prefix + (++lastId);
    }

    private static Date endOf(X509Certificate cert) {
        Date now = new Date();
        return cert.getNotAfter().after(addMonths(now, 1)) ? cert.getNotAfter() : addMonths(now, 12);
    }

    private static Date addMonths(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    private static String format(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
    }

    private static String serialOf(X509Certificate cert) {
        return BccsCa.serialHex(cert.getSerialNumber());
    }

    private static String key(String serial) {
        return BccsCa.serialKey(serial);
    }

    private static byte[] encoded(X509Certificate cert) {
        try {
            return cert.getEncoded();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
