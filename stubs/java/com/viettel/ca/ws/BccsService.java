// Stand-in for the provider's web-service interface (SEI), shared by the client (ws.BccsWS,
// ws.BccsWSOffset) and the BCCS stand-in server (stubs.bccs); the real generated one can't be had.
package com.viettel.ca.ws;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "BccsService", targetNamespace = BccsService.NAMESPACE)
public interface BccsService {

    String NAMESPACE = "http://ws.ca.viettel.com/";
    String SERVICE_NAME = "BccsServiceImplService";
    String PORT_NAME = "BccsServiceImplPort";

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse searchCertInfo(@WebParam(name = "tin") String tin, @WebParam(name = "idNo") String idNo,
            @WebParam(name = "serialCts") String serialCts, @WebParam(name = "clientType") String clientType,
            @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse getListMonthCa(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "clientType") String clientType, @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse getlstReason(@WebParam(name = "requestType") Long requestType,
            @WebParam(name = "equipmentType") Long equipmentType, @WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "profileMonth") String profileMonth, @WebParam(name = "telServiceId") Long telServiceId,
            @WebParam(name = "actionCode") String actionCode, @WebParam(name = "staffCode") String staffCode,
            @WebParam(name = "promotionCode") String promotionCode, @WebParam(name = "clientType") String clientType,
            @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse getLstPackageDigital(@WebParam(name = "actionCode") String actionCode,
            @WebParam(name = "custType") Long custType, @WebParam(name = "equipmentType") Long equipmentType,
            @WebParam(name = "serviceCode") String serviceCode);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse getPriceForReasonId(@WebParam(name = "reasonId") Long reasonId);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse searchInfoAM(@WebParam(name = "staffCode") String staffCode,
            @WebParam(name = "serialCts") String serialCts, @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse checkExistRequest(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "clientType") String clientType, @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse getContractForm(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "profileMonth") String profileMonth, @WebParam(name = "reasonId") Long reasonId,
            @WebParam(name = "staffCode") String staffCode, @WebParam(name = "emailEinvoice") String emailEinvoice,
            @WebParam(name = "taxEinvoice") String taxEinvoice, @WebParam(name = "nameEinvoice") String nameEinvoice,
            @WebParam(name = "addressEinvoice") String addressEinvoice, @WebParam(name = "telePhone") String telePhone,
            @WebParam(name = "buyerEinvoice") String buyerEinvoice, @WebParam(name = "clientType") String clientType,
            @WebParam(name = "clientCert") String clientCert,
            @WebParam(name = "statusProcessOrder") Long statusProcessOrder);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse sendSignedContractForm(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "contractFormSigned") String contractFormSigned,
            @WebParam(name = "staffCode") String staffCode, @WebParam(name = "clientType") String clientType,
            @WebParam(name = "clientCert") String clientCert, @WebParam(name = "returnUrl") String returnUrl,
            @WebParam(name = "cancelUrl") String cancelUrl);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse checkCertStatus(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "staffCode") String staffCode, @WebParam(name = "clientType") String clientType,
            @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse getCert(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "recordFormSigned") String recordFormSigned,
            @WebParam(name = "staffCode") String staffCode, @WebParam(name = "emailEinvoice") String emailEinvoice,
            @WebParam(name = "clientType") String clientType, @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse checkTransactionVtpay(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "clientType") String clientType, @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse sendCsr(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "csr") String csr, @WebParam(name = "staffCode") String staffCode,
            @WebParam(name = "clientType") String clientType, @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse sendInfoForSupport(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "emailEinvoice") String emailEinvoice, @WebParam(name = "telePhone") String telePhone,
            @WebParam(name = "clientType") String clientType, @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse generatePYC();

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse getlistProvinceToolGH();

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse getlistAreaInsByParentCodeToolGH(@WebParam(name = "areaCode") String areaCode);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse getAreaByProvinceDistrictPrecinctToolGH(@WebParam(name = "province") String province,
            @WebParam(name = "district") String district);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse savePreOrderExtendTool(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "staffCode") String staffCode, @WebParam(name = "clientType") String clientType,
            @WebParam(name = "clientCert") String clientCert, @WebParam(name = "areaCode") String areaCode,
            @WebParam(name = "district") String district, @WebParam(name = "province") String province,
            @WebParam(name = "precinct") String precinct);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse cancelOrderExtendTool(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "staffCode") String staffCode, @WebParam(name = "clientType") String clientType,
            @WebParam(name = "clientCert") String clientCert);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse updateOrderExtendTool(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "staffCode") String staffCode, @WebParam(name = "clientType") String clientType,
            @WebParam(name = "clientCert") String clientCert, @WebParam(name = "areaCode") String areaCode);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse checkUserDtv(@WebParam(name = "inputUser") String inputUser,
            @WebParam(name = "inputUserMg") String inputUserMg, @WebParam(name = "serialCts") String serialCts);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse getListProfileUploadForExtendTool(@WebParam(name = "custType") Long custType,
            @WebParam(name = "requestType") Long requestType);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse generatePYCChangeCustInfo(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "clientCert") String clientCert, @WebParam(name = "customerCa") CustomerCa customerCa,
            @WebParam(name = "listRecord") List<Record> listRecord);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse signPycChangeCustInfo(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "signatureBase64") String signatureBase64,
            @WebParam(name = "clientCert") String clientCert, @WebParam(name = "transId") String transId);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse checkExistRequestChangeCustomer(@WebParam(name = "serialCts") String serialCts);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse generateCSRForChangeCust(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "csr") String csr, @WebParam(name = "staffCode") String staffCode,
            @WebParam(name = "clientCert") String clientCert, @WebParam(name = "transId") String transId);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse checkCertStatusForChangeCust(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "idNo") String idNo, @WebParam(name = "tin") String tin,
            @WebParam(name = "staffCode") String staffCode, @WebParam(name = "clientCert") String clientCert,
            @WebParam(name = "transId") String transId);

    @WebMethod
    @WebResult(name = "return")
    ResultCaDigitalResponse signBBBGChangeCustInfo(@WebParam(name = "serialCts") String serialCts,
            @WebParam(name = "signatureBase64") String signatureBase64,
            @WebParam(name = "clientCert") String clientCert, @WebParam(name = "transId") String transId);

    @WebMethod
    @WebResult(name = "return")
    RequestToolOffsetCertResponse checkStaffOffset(@WebParam(name = "staffCode") String staffCode);

    @WebMethod
    @WebResult(name = "return")
    RequestToolOffsetCertResponse checkCertOffset(@WebParam(name = "cert") String cert);

    @WebMethod
    @WebResult(name = "return")
    RequestToolOffsetCertResponse getInfoSerialOffset(@WebParam(name = "serial") String serial);

    @WebMethod
    @WebResult(name = "return")
    RequestToolOffsetCertResponse sendCsrOffset(@WebParam(name = "cert") String cert,
            @WebParam(name = "signature") String signature, @WebParam(name = "csr") String csr,
            @WebParam(name = "phoneNumber") String phoneNumber);

    @WebMethod
    @WebResult(name = "return")
    RequestToolOffsetCertResponse updateStatusOffset(@WebParam(name = "cert") String cert,
            @WebParam(name = "statusImportCts") Long statusImportCts);
}
