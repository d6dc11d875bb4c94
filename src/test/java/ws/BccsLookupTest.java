/*
 * Exercises the program's look-up and order endpoints with form posts and checks the BCCS answers
 * they pass back. The @BeforeAll hook starts the program with app option "1" and keeps one session
 * ID and the first certificate's serial in static fields. The helpers append these as
 * objectRequest fields, so every test depends on that setup having run. bccs unwraps
 * resultCaDigitalResponse, areas maps lstArea to its codes, and values projects any list of maps
 * onto one key. Error replies are read from the error map instead.
 */
package ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.App;

/**
 * The look-up and order jobs through the program, answered by the BCCS stand-in from its data file.
 */
@SuppressWarnings("unchecked")
class BccsLookupTest {

    /**
     * Set once in start and appended by every helper; tests that call App.form directly either
     * pass it themselves or leave it out to provoke the no-session error.
     */
    private static String session;
    private static String serial;

    @BeforeAll
    static void start() throws Exception {
        App.start("1");
        session = App.session();
        // The first entry of /getCertList supplies the serial that bccs sends with each request,
        // so the token must hold at least one certificate or get(0) throws here.
        serial = (String) certs("/getCertList").get(0).get("serialNumber");
    }

    static List<Map<String, Object>> certs(String path) throws Exception {
        // Yields null when the reply has no certList, so callers that index into the result fail
        // with NullPointerException rather than an assertion.
        return (List<Map<String, Object>>) App.form(path, "objectRequest.sessionId", session).get("certList");
    }

    // the BCCS answer the job passed on
    static Map<String, Object> bccs(String path, String... fields) throws Exception {
        // Pads the caller's name/value pairs to four more entries and fills the tail with session
        // and serial, e.g. two fields give six entries with "objectRequest.sessionId" at index 2.
        // Callers must pass an even count so names and values stay paired.
        String[] all = Arrays.copyOf(fields, fields.length + 4);
        all[fields.length] = "objectRequest.sessionId";
        all[fields.length + 1] = session;
        all[fields.length + 2] = "objectRequest.serialNumber";
        all[fields.length + 3] = serial;
        return (Map<String, Object>) App.form(path, all).get("resultCaDigitalResponse");
    }

    static List<Object> values(Object list, String key) {
        // Keeps list order and yields null for items without the key; an argument that is not a
        // list of maps fails with ClassCastException.
        return ((List<Map<String, Object>>) list).stream().map(item -> item.get(key)).collect(Collectors.toList());
    }

    static List<Object> areas(String path, String... fields) throws Exception {
        // Same padding as bccs but with only the session, since the area look-ups are posted
        // without a serial.
        String[] all = Arrays.copyOf(fields, fields.length + 2);
        all[fields.length] = "objectRequest.sessionId";
        all[fields.length + 1] = session;
        Object areas = App.form(path, all).get("lstArea");
        // Passes null through when the reply has no lstArea, which the precinct test relies on to
        // detect a district that does not belong to the province.
        return areas == null ? null : values(areas, "code");
    }

    @Test
    void certListsCarryTheStatusFromBccs() throws Exception {
        // Both certificate list paths must carry the same BCCS status block on their first
        // certificate.
        for (String path : new String[]{"/getCertList", "/getCertListForCust"}) {
            Map<String, Object> cert = certs(path).get(0);
            Map<String, Object> result = (Map<String, Object>) cert.get("resultCaDigitalResponse");
            assertEquals("00", result.get("errorCode"));
            assertEquals(3, result.get("statusCts"), "a certificate of the test CA, not offset yet");
            assertEquals("Cong Ty Test", ((Map<String, Object>) result.get("customerCa")).get("name"));
        }
        // Posting with no fields sends no session ID, which the program answers with error 203
        // instead of a certificate list.
        Map<String, Object> noSession = App.form("/getCertList");
        assertEquals(203, ((Map<String, Object>) noSession.get("error")).get("errorCode"));
    }

    @Test
    void monthsReasonsPackagesAndPrices() throws Exception {
        assertEquals(List.of("12", "24", "36"), bccs("/getProfileMonthList").get("lstMonth"));
        assertEquals(List.of("12", "24", "36"), bccs("/getProfileMonthListForCust").get("lstMonth"));

        // A listed month and a known staff code give one reason and the staff name; a month
        // outside the month list, 7, gives errorCode "03".
        Map<String, Object> reasons = bccs("/getHthmList", "objectRequest.profileMonth", "24",
                "objectRequest.staffCode", "NV001");
        assertEquals(List.of(1002), values(reasons.get("lstReason"), "reasonId"));
        assertEquals("Nguyễn Văn An", reasons.get("staffName"));
        assertEquals("03", bccs("/getHthmList", "objectRequest.profileMonth", "7").get("errorCode"));

        Map<String, Object> packages = bccs("/getHthmListForCust");
        assertEquals("00", packages.get("errorCode"));
        assertTrue(packages.get("lstPackage") instanceof List);

        assertEquals(2700000, bccs("/getPriceForReasonId", "objectRequest.reasonId", "1002").get("price"));
        // An unknown reasonId yields "06", and the description must echo the id, which the
        // contains check relies on.
        Map<String, Object> unknown = bccs("/getPriceForReasonId", "objectRequest.reasonId", "999");
        assertEquals("06", unknown.get("errorCode"));
        assertTrue(((String) unknown.get("description")).contains("999"));
    }

    @Test
    void staffInfoAndDocumentsToUpload() throws Exception {
        Map<String, Object> staff = bccs("/getStaffInfo", "objectRequest.staffCode", "NV002");
        assertEquals("00", staff.get("errorCode"));
        assertEquals("Cửa hàng Quận 1", staff.get("shopName"));
        assertEquals("06", bccs("/getStaffInfo", "objectRequest.staffCode", "NV999").get("errorCode"));

        Map<String, Object> documents = bccs("/getListProfileUploadForExtendTool", "objectRequest.custType", "1",
                "objectRequest.requestType", "2");
        assertEquals(List.of("GPKD", "CCCD"), values(documents.get("lstRecord"), "type"));
        // custType is left out here, and the program answers with error 101 in its error map
        // rather than a BCCS reply.
        Map<String, Object> missing = App.form("/getListProfileUploadForExtendTool", "objectRequest.sessionId", session,
                "objectRequest.requestType", "2");
        assertEquals(101, ((Map<String, Object>) missing.get("error")).get("errorCode"));
    }

    @Test
    void provinceDistrictPrecinctAndOrders() throws Exception {
        assertEquals(List.of("HNI", "HCM", "DNG"), areas("/getlistProvinceToolGH"));
        // Compared as lists, so the codes must come back in this order as well as with these
        // members.
        assertEquals(List.of("HCM001", "HCM003"),
                areas("/getlistAreaInsByParentCodeToolGH", "objectRequest.areaCode", "HCM"));
        assertEquals(List.of("HCM003001"), areas("/getAreaByProvinceDistrictPrecinctToolGH",
                "objectRequest.province", "HCM", "objectRequest.district", "HCM003"));
        // HCM003 is a district of HCM, so pairing it with HNI gives no lstArea and areas returns
        // null.
        assertNull(areas("/getAreaByProvinceDistrictPrecinctToolGH",
                "objectRequest.province", "HNI", "objectRequest.district", "HCM003"), "not a district of HNI");

        // lstArea lists province, district and precinct in that order. Updating with one precinct
        // code rebuilds the whole chain under the same transId, e.g. HCM001001 yields HCM, HCM001,
        // HCM001001.
        Map<String, Object> saved = bccs("/savePreOrderExtendTool", "objectRequest.province", "HNI",
                "objectRequest.district", "HNI002", "objectRequest.precinct", "HNI002002");
        assertEquals("00", saved.get("errorCode"));
        assertEquals(List.of("HNI", "HNI002", "HNI002002"), values(saved.get("lstArea"), "code"));
        Map<String, Object> updated = bccs("/updateOrderExtendTool", "objectRequest.areaCode", "HCM001001");
        assertEquals(saved.get("transId"), updated.get("transId"));
        assertEquals(List.of("HCM", "HCM001", "HCM001001"), values(updated.get("lstArea"), "code"));
        // Runs after the update, so the order it cancels is the one saved above.
        assertEquals("00", bccs("/cancelOrderExtendTool").get("errorCode"));
        // Each order path is tried with a serial the session does not list, giving 305, and
        // without a session, giving 203. The path is the assertion message so a failure shows
        // which job broke.
        for (String path : new String[]{"/savePreOrderExtendTool", "/updateOrderExtendTool", "/cancelOrderExtendTool"}) {
            Map<String, Object> unknown = App.form(path, "objectRequest.sessionId", session, "objectRequest.serialNumber", "ab12");
            assertEquals(305, ((Map<String, Object>) unknown.get("error")).get("errorCode"), path);
            Map<String, Object> noSession = App.form(path, "objectRequest.serialNumber", serial);
            assertEquals(203, ((Map<String, Object>) noSession.get("error")).get("errorCode"), path);
        }
    }

    @Test
    void dtvUsers() throws Exception {
        // A known user with its manager code passes. An unknown input user gives error 100 naming
        // that user. A known user with another manager code gets some error whose code is not
        // checked.
        assertEquals("00", bccs("/checkUserDtv", "objectRequest.inputUser", "dtv01",
                "objectRequest.inputUserMg", "mg01").get("errorCode"));
        Map<String, Object> unknown = App.form("/checkUserDtv", "objectRequest.sessionId", session,
                "objectRequest.inputUser", "nobody", "objectRequest.serialNumber", serial);
        Map<String, Object> error = (Map<String, Object>) unknown.get("error");
        assertEquals(100, error.get("errorCode"));
        assertTrue(((String) error.get("errorDesc")).contains("nobody"));
        assertNotNull(App.form("/checkUserDtv", "objectRequest.sessionId", session,
                "objectRequest.inputUser", "dtv02", "objectRequest.inputUserMg", "mg09").get("error"));
    }
}
