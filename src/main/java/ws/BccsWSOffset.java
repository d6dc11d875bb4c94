/*
 * Routes each offset operation of the same BccsService port through BccsWS.call. These calls
 * therefore share its port cache, timeouts and connection-only fail-over, and return null on
 * failure like the other calls. BccsWS.call is package-private, which ties this class to package
 * ws.
 */
package ws;

import com.viettel.ca.ws.RequestToolOffsetCertResponse;

/**
 * Client of the BCCS offset (compensation issuance) calls, same servers and fail-over as {@link BccsWS}.
 */
public class BccsWSOffset {

    /**
     * The name given to call, used in logs, drops the Offset suffix of the port operation, except
     * for sendCsrOffset.
     */
    public static RequestToolOffsetCertResponse checkStaff(String logInfo, String staffCode) {
        return BccsWS.call(logInfo, "checkStaff", port -> port.checkStaffOffset(staffCode));
    }

    public static RequestToolOffsetCertResponse checkCert(String logInfo, String certBase64) {
        return BccsWS.call(logInfo, "checkCert", port -> port.checkCertOffset(certBase64));
    }

    public static RequestToolOffsetCertResponse getInfoSerial(String logInfo, String serial) {
        return BccsWS.call(logInfo, "getInfoSerial", port -> port.getInfoSerialOffset(serial));
    }

    public static RequestToolOffsetCertResponse sendCsr(String logInfo, String certBase64, String signatureBase64,
            String csr, String phoneNumber) {
        return BccsWS.call(logInfo, "sendCsrOffset",
                port -> port.sendCsrOffset(certBase64, signatureBase64, csr, phoneNumber));
    }

    /**
     * statusImportCts is passed to the port unchanged.
     */
    public static RequestToolOffsetCertResponse updateStatus(String logInfo, String certBase64, Long statusImportCts) {
        return BccsWS.call(logInfo, "updateStatus", port -> port.updateStatusOffset(certBase64, statusImportCts));
    }
}
