/*
 * Wraps each operation of the generated BccsService port in a lambda and runs it through call,
 * which walks the three configured addresses in order. Ports are built once per endpoint address
 * and kept in a shared map. Each port has fixed connect and request timeouts and its endpoint
 * forced to the configured address. Only failures to connect move a call on to the next address;
 * any other error ends it at once with null, logged with the caller's logInfo prefix.
 */
package ws;

import app.ExtendToolApplication;

import com.viettel.ca.ws.BccsService;
import com.viettel.ca.ws.CustomerCa;
import com.viettel.ca.ws.Record;
import com.viettel.ca.ws.ResultCaDigitalResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the BCCS web service. Each call goes to URL_BCCS_WS_1 and on to _2 and _3 when a server
 * can't be reached; null when none answers.
 */
public class BccsWS {

    private static final Logger logger = LoggerFactory.getLogger(BccsWS.class);

    /**
     * Service and port names come from the generated BccsService and must match the WSDL for
     * Service.create and getPort to find them.
     */
    private static final QName SERVICE_NAME = new QName(BccsService.NAMESPACE, BccsService.SERVICE_NAME);
    private static final QName PORT_NAME = new QName(BccsService.NAMESPACE, BccsService.PORT_NAME);
    // JAX-WS RI request context keys (com.sun.xml.ws.developer.JAXWSProperties), in milliseconds
    private static final String CONNECT_TIMEOUT = "com.sun.xml.ws.connect.timeout";
    private static final String REQUEST_TIMEOUT = "com.sun.xml.ws.request.timeout";
    /**
     * Used both for the reachability check in getPort and as the JAX-WS connect timeout, giving
     * five seconds per unreachable server.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Read timeout of one minute. When it expires the call fails without trying other servers,
     * because isConnectionFailure rejects a read timeout.
     */
    private static final int REQUEST_TIMEOUT_MS = 60000;

    /**
     * Ports keyed by endpoint address without "?wsdl" and shared by all threads, so each address's
     * WSDL is fetched once, on the first successful creation.
     */
    private static final Map<String, BccsService> ports = new ConcurrentHashMap<>();

    /**
     * Sends one call to the first BCCS server that can be reached.
     */
    static <T> T call(String logInfo, String method, Function<BccsService, T> call) {
        // Read on every call, so changes to these fields take effect on the next call; null or
        // blank entries are skipped.
        String[] urls = {ExtendToolApplication.URL_BCCS_WS_1, ExtendToolApplication.URL_BCCS_WS_2,
                ExtendToolApplication.URL_BCCS_WS_3};
        for (String url : urls) {
            if (url == null || url.trim().isEmpty()) {
                continue;
            }
            try {
                logger.info(logInfo + "BCCS " + method + " -> " + url);
                // getPort can itself throw a WebServiceException wrapping a failed socket connect.
                // That counts as a connection failure and moves on to the next address.
                return call.apply(getPort(url.trim()));
            } catch (WebServiceException ex) {
                // Any other web-service error, such as a SOAP fault or a read timeout, may mean
                // the server got the request. The loop therefore stops with null instead of
                // sending it again elsewhere.
                if (!isConnectionFailure(ex)) {
                    logger.error(logInfo + "BCCS " + method + " ERROR at " + url, ex);
                    return null;
                }
                // Logged without the stack trace, then the loop moves to the next address.
                logger.error(logInfo + "BCCS " + method + " can't reach " + url + ": " + ex.getMessage());
            } catch (Exception ex) {
                logger.error(logInfo + "BCCS " + method + " ERROR at " + url, ex);
                return null;
            }
        }
        // Reached when every address was blank or could not be connected to, including when all
        // three are blank.
        logger.error(logInfo + "BCCS " + method + ": no server answered");
        return null;
    }

    private static BccsService getPort(String url) {
        // An address with or without "?wsdl" maps to the same cache entry.
        if (url.endsWith("?wsdl")) {
            url = url.substring(0, url.length() - "?wsdl".length());
        }
        final String address = url;
        // If the mapping throws, ConcurrentHashMap stores nothing, so an unreachable server is
        // tried again on the next call.
        return ports.computeIfAbsent(address, key -> {
            Service service;
            try {
                URL wsdl = new URL(address + "?wsdl");
                // the WSDL is read without a timeout: see first that the server can be reached
                try (Socket socket = new Socket()) {
                    // getPort() is -1 when the URL names no port, and the scheme's default, 80 or
                    // 443, is used then.
                    int port = wsdl.getPort() != -1 ? wsdl.getPort() : wsdl.getDefaultPort();
                    // A refused or timed-out connect throws here and is wrapped in a
                    // WebServiceException below.
                    socket.connect(new InetSocketAddress(wsdl.getHost(), port), CONNECT_TIMEOUT_MS);
                }
                // Service.create downloads and parses the WSDL.
                service = Service.create(wsdl, SERVICE_NAME);
            } catch (IOException ex) {
                throw new WebServiceException(ex);
            }
            BccsService port = service.getPort(PORT_NAME, BccsService.class);
            Map<String, Object> context = ((BindingProvider) port).getRequestContext();
            // Calls go to the configured address even if the WSDL names another endpoint.
            context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
            context.put(CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
            context.put(REQUEST_TIMEOUT, REQUEST_TIMEOUT_MS);
            return port;
        });
    }

    // the request never reached a server: safe to try the next one
    private static boolean isConnectionFailure(Throwable ex) {
        // Walks the cause chain from the outer exception inward; the first connect-type cause
        // decides.
        for (Throwable t = ex; t != null && t.getCause() != t; t = t.getCause()) {
            if (t instanceof ConnectException || t instanceof NoRouteToHostException
                    || t instanceof UnknownHostException) {
                return true;
            }
            // The first socket timeout found settles the answer, and deeper causes are not
            // examined. A "connect timed out" message counts as a connection failure, while "Read
            // timed out" or a null message does not.
            if (t instanceof SocketTimeoutException) {
                return String.valueOf(t.getMessage()).toLowerCase().contains("connect");
            }
        }
        return false;
    }

    /**
     * Parameters reach the port unchanged, null included. Note the order here: tin, idNo,
     * serialCts, whereas most other calls start with serialCts.
     */
    public static ResultCaDigitalResponse searchCertInfo(String logInfo, String tin, String idNo, String serialCts,
            String clientType, String clientCert) {
        return call(logInfo, "searchCertInfo",
                port -> port.searchCertInfo(tin, idNo, serialCts, clientType, clientCert));
    }

    /**
     * Same ids as searchCertInfo, but in the order serialCts, idNo, tin.
     */
    public static ResultCaDigitalResponse getListMonthCa(String logInfo, String serialCts, String idNo, String tin,
            String clientType, String clientCert) {
        return call(logInfo, "getListMonthCa",
                port -> port.getListMonthCa(serialCts, idNo, tin, clientType, clientCert));
    }

    /**
     * Twelve arguments passed by position. Swapping two String parameters compiles without
     * warning, so keep their order matched with the port's.
     */
    public static ResultCaDigitalResponse getlstReason(String logInfo, Long requestType, Long equipmentType,
            String serialCts, String idNo, String tin, String profileMonth, Long telServiceId, String actionCode,
            String staffCode, String promotionCode, String clientType, String clientCert) {
        return call(logInfo, "getlstReason",
                port -> port.getlstReason(requestType, equipmentType, serialCts, idNo, tin, profileMonth,
                        telServiceId, actionCode, staffCode, promotionCode, clientType, clientCert));
    }

    /**
     * Carries no serial, id or client certificate, only codes and types.
     */
    public static ResultCaDigitalResponse getLstPackageDigital(String logInfo, String actionCode, Long custType,
            Long equipmentType, String serviceCode) {
        return call(logInfo, "getLstPackageDigital",
                port -> port.getLstPackageDigital(actionCode, custType, equipmentType, serviceCode));
    }

    /**
     * The method name given to call, here getPriceForReasonId, is used only in log lines.
     */
    public static ResultCaDigitalResponse getPriceForReasonId(String logInfo, Long reasonId) {
        return call(logInfo, "getPriceForReasonId", port -> port.getPriceForReasonId(reasonId));
    }

    public static ResultCaDigitalResponse searchInfoAM(String logInfo, String staffCode, String serialCts,
            String clientCert) {
        return call(logInfo, "searchInfoAM", port -> port.searchInfoAM(staffCode, serialCts, clientCert));
    }

    public static ResultCaDigitalResponse checkExistRequest(String logInfo, String serialCts, String idNo,
            String tin, String clientType, String clientCert) {
        return call(logInfo, "checkExistRequest",
                port -> port.checkExistRequest(serialCts, idNo, tin, clientType, clientCert));
    }

    /**
     * Fifteen arguments after logInfo, passed by position like the rest.
     */
    public static ResultCaDigitalResponse getContractForm(String logInfo, String serialCts, String idNo, String tin,
            String profileMonth, Long reasonId, String staffCode, String emailEinvoice, String taxEinvoice,
            String nameEinvoice, String addressEinvoice, String telePhone, String buyerEinvoice, String clientType,
            String clientCert, Long statusProcessOrder) {
        return call(logInfo, "getContractForm",
                port -> port.getContractForm(serialCts, idNo, tin, profileMonth, reasonId, staffCode, emailEinvoice,
                        taxEinvoice, nameEinvoice, addressEinvoice, telePhone, buyerEinvoice, clientType, clientCert,
                        statusProcessOrder));
    }

    /**
     * Like every wrapper, this moves to another server only when the connection failed. A request
     * that one server received is therefore not sent to a second by this code.
     */
    public static ResultCaDigitalResponse sendSignedContractForm(String logInfo, String serialCts, String idNo,
            String tin, String contractFormSigned, String staffCode, String clientType, String clientCert,
            String returnUrl, String cancelUrl) {
        return call(logInfo, "sendSignedContractForm",
                port -> port.sendSignedContractForm(serialCts, idNo, tin, contractFormSigned, staffCode, clientType,
                        clientCert, returnUrl, cancelUrl));
    }

    public static ResultCaDigitalResponse checkCertStatus(String logInfo, String serialCts, String idNo, String tin,
            String staffCode, String clientType, String clientCert) {
        return call(logInfo, "checkCertStatus",
                port -> port.checkCertStatus(serialCts, idNo, tin, staffCode, clientType, clientCert));
    }

    public static ResultCaDigitalResponse getCert(String logInfo, String serialCts, String idNo, String tin,
            String recordFormSigned, String staffCode, String emailEinvoice, String clientType, String clientCert) {
        return call(logInfo, "getCert",
                port -> port.getCert(serialCts, idNo, tin, recordFormSigned, staffCode, emailEinvoice, clientType,
                        clientCert));
    }

    public static ResultCaDigitalResponse checkTransactionVtpay(String logInfo, String serialCts, String idNo,
            String tin, String clientType, String clientCert) {
        return call(logInfo, "checkTransactionVtpay",
                port -> port.checkTransactionVtpay(serialCts, idNo, tin, clientType, clientCert));
    }

    /**
     * Follows the same rule: after a read timeout the call returns null and the CSR is not sent to
     * another server.
     */
    public static ResultCaDigitalResponse sendCsr(String logInfo, String serialCts, String idNo, String tin,
            String csr, String staffCode, String clientType, String clientCert) {
        return call(logInfo, "sendCsr",
                port -> port.sendCsr(serialCts, idNo, tin, csr, staffCode, clientType, clientCert));
    }

    public static ResultCaDigitalResponse sendInfoForSupport(String logInfo, String serialCts, String idNo,
            String tin, String emailEinvoice, String telePhone, String clientType, String clientCert) {
        return call(logInfo, "sendInfoForSupport",
                port -> port.sendInfoForSupport(serialCts, idNo, tin, emailEinvoice, telePhone, clientType,
                        clientCert));
    }

    /**
     * Takes no arguments beyond logInfo, which only prefixes the log lines.
     */
    public static ResultCaDigitalResponse generatePYC(String logInfo) {
        return call(logInfo, "generatePYC", port -> port.generatePYC());
    }

    public static ResultCaDigitalResponse getlistProvinceToolGH(String logInfo) {
        return call(logInfo, "getlistProvinceToolGH", port -> port.getlistProvinceToolGH());
    }

    public static ResultCaDigitalResponse getlistAreaInsByParentCodeToolGH(String logInfo, String areaCode) {
        return call(logInfo, "getlistAreaInsByParentCodeToolGH",
                port -> port.getlistAreaInsByParentCodeToolGH(areaCode));
    }

    public static ResultCaDigitalResponse getAreaByProvinceDistrictPrecinctToolGH(String logInfo, String province,
            String district) {
        return call(logInfo, "getAreaByProvinceDistrictPrecinctToolGH",
                port -> port.getAreaByProvinceDistrictPrecinctToolGH(province, district));
    }

    /**
     * Ten arguments, with the area fields last in the order areaCode, district, province,
     * precinct.
     */
    public static ResultCaDigitalResponse savePreOrderExtendTool(String logInfo, String serialCts, String idNo,
            String tin, String staffCode, String clientType, String clientCert, String areaCode, String district,
            String province, String precinct) {
        return call(logInfo, "savePreOrderExtendTool",
                port -> port.savePreOrderExtendTool(serialCts, idNo, tin, staffCode, clientType, clientCert,
                        areaCode, district, province, precinct));
    }

    public static ResultCaDigitalResponse cancelOrderExtendTool(String logInfo, String serialCts, String idNo,
            String tin, String staffCode, String clientType, String clientCert) {
        return call(logInfo, "cancelOrderExtendTool",
                port -> port.cancelOrderExtendTool(serialCts, idNo, tin, staffCode, clientType, clientCert));
    }

    /**
     * Same leading arguments as cancelOrderExtendTool, plus areaCode.
     */
    public static ResultCaDigitalResponse updateOrderExtendTool(String logInfo, String serialCts, String idNo,
            String tin, String staffCode, String clientType, String clientCert, String areaCode) {
        return call(logInfo, "updateOrderExtendTool",
                port -> port.updateOrderExtendTool(serialCts, idNo, tin, staffCode, clientType, clientCert,
                        areaCode));
    }

    /**
     * No tin, idNo or client certificate, only two user strings and the serial.
     */
    public static ResultCaDigitalResponse checkUserDtv(String logInfo, String inputUser, String inputUserMg,
            String serialCts) {
        return call(logInfo, "checkUserDtv", port -> port.checkUserDtv(inputUser, inputUserMg, serialCts));
    }

    public static ResultCaDigitalResponse getListProfileUploadForExtendTool(String logInfo, Long custType,
            Long requestType) {
        return call(logInfo, "getListProfileUploadForExtendTool",
                port -> port.getListProfileUploadForExtendTool(custType, requestType));
    }

    /**
     * The CustomerCa object and Record list are serialised as they stand when the request is sent.
     */
    public static ResultCaDigitalResponse generatePYCChangeCustInfo(String logInfo, String serialCts,
            String clientCert, CustomerCa customerCa, List<Record> listRecord) {
        return call(logInfo, "generatePYCChangeCustInfo",
                port -> port.generatePYCChangeCustInfo(serialCts, clientCert, customerCa, listRecord));
    }

    public static ResultCaDigitalResponse signPycChangeCustInfo(String logInfo, String serialCts,
            String signatureBase64, String clientCert, String transId) {
        return call(logInfo, "signPycChangeCustInfo",
                port -> port.signPycChangeCustInfo(serialCts, signatureBase64, clientCert, transId));
    }

    public static ResultCaDigitalResponse checkExistRequestChangeCustomer(String logInfo, String serialCts) {
        return call(logInfo, "checkExistRequestChangeCustomer",
                port -> port.checkExistRequestChangeCustomer(serialCts));
    }

    /**
     * Same order as sendCsr, but without clientType and with transId added last.
     */
    public static ResultCaDigitalResponse generateCSRForChangeCust(String logInfo, String serialCts, String idNo,
            String tin, String csr, String staffCode, String clientCert, String transId) {
        return call(logInfo, "generateCSRForChangeCust",
                port -> port.generateCSRForChangeCust(serialCts, idNo, tin, csr, staffCode, clientCert, transId));
    }

    /**
     * Mirrors checkCertStatus without clientType, with transId added last.
     */
    public static ResultCaDigitalResponse checkCertStatusForChangeCust(String logInfo, String serialCts, String idNo,
            String tin, String staffCode, String clientCert, String transId) {
        return call(logInfo, "checkCertStatusForChangeCust",
                port -> port.checkCertStatusForChangeCust(serialCts, idNo, tin, staffCode, clientCert, transId));
    }

    /**
     * Same parameters, in the same order, as signPycChangeCustInfo.
     */
    public static ResultCaDigitalResponse signBBBGChangeCustInfo(String logInfo, String serialCts,
            String signatureBase64, String clientCert, String transId) {
        return call(logInfo, "signBBBGChangeCustInfo",
                port -> port.signBBBGChangeCustInfo(serialCts, signatureBase64, clientCert, transId));
    }
}
