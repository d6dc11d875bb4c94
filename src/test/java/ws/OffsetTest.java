/*
 * Drives the offset job with app option "2" through form posts to /login-offset and /offset-cert,
 * naming the first USB token found at startup. The first test checks the login listing, the staff,
 * PIN and token errors, and the reply when the BCCS URLs are cleared. The second performs the
 * offset and checks that the token then holds the old and new certificates and offers nothing more
 * to offset. Order matters because the offset uses up the certificate the first test lists as due.
 */
package ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.ObjectError;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import support.App;

/**
 * The offset (compensation issuance) job through the program in option 2, against the BCCS stand-in.
 */
@SuppressWarnings("unchecked")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OffsetTest {

    /**
     * Name of the first token from App.usbList, set once in start and used by every login and
     * offset call.
     */
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        App.start("2");
        token = App.usbList().get(0);
    }

    static Map<String, Object> login(String tokenName, String pin, String staffCode) throws Exception {
        // Null arguments go to App.form as given; the tests use them to provoke missing-field
        // errors.
        return App.form("/login-offset", "tokenName", tokenName, "password", pin, "staffCode", staffCode);
    }

    static Map<String, Object> offset(String tokenName, String pin, String serial) throws Exception {
        return App.form("/offset-cert", "tokenName", tokenName, "password", pin, "serialNumber", serial);
    }

    static Object errorCode(Map<String, Object> response) {
        return ((Map<String, Object>) response.get("error")).get("errorCode");
    }

    static List<Map<String, Object>> certs(Map<String, Object> response) {
        return (List<Map<String, Object>>) response.get("certList");
    }

    static List<Object> serials(Map<String, Object> response) {
        return certs(response).stream().map(cert -> cert.get("serialNumber")).collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void loginListsTheCertificateDueForOffset() throws Exception {
        Map<String, Object> login = login(token, App.PIN, "NV001");
        // A good login answers errorCode 1 with the listing. certOffsetInUsb counts the
        // certificates due for offset, here one, and listSerialNumberCanOffset must equal the
        // listed serials.
        assertEquals(1, errorCode(login));
        List<Object> serials = serials(login);
        assertEquals(1, serials.size());
        assertEquals("Cong Ty Test", certs(login).get(0).get("cn"));
        assertEquals(1, login.get("certOffsetInUsb"));
        assertEquals(serials, login.get("listSerialNumberCanOffset"));

        // An unknown staff code gives 100 with the code echoed and no certificate list. A wrong
        // PIN gives 402, and a missing token name gives 100.
        Map<String, Object> staff = login(token, App.PIN, "NV999");
        assertEquals(100, errorCode(staff));
        assertEquals("Mã nhân viên không tồn tại: NV999", ((Map<String, Object>) staff.get("error")).get("errorDesc"));
        assertNull(staff.get("certList"));

        assertEquals(402, errorCode(login(token, "9999", null)));
        // Pins the text of the shared ObjectError constant, so a change there fails here.
        assertEquals("Mã PIN không chính xác", ObjectError.PIN_INVALID.getErrorDesc(), "the shared error keeps its text");
        assertEquals(100, errorCode(login(null, App.PIN, "NV001")));

        // Clearing the three BCCS URLs leaves login able to list the certificates but not count
        // any as offsettable. finally restores the URLs so the next test and other classes still
        // reach BCCS.
        BccsFailoverTest.urls(null, null, null);
        try {
            Map<String, Object> unreachable = login(token, App.PIN, null);
            assertEquals(1, errorCode(unreachable));
            assertEquals(serials, serials(unreachable), "listed without the BCCS state");
            assertEquals(0, unreachable.get("certOffsetInUsb"));
        } finally {
            BccsFailoverTest.urls(BccsFailoverTest.BCCS, BccsFailoverTest.BCCS, BccsFailoverTest.BCCS);
        }
    }

    @Test
    @Order(2)
    void offsetInstallsTheIssuedCertificateInTheToken() throws Exception {
        Map<String, Object> old = certs(login(token, App.PIN, null)).get(0);
        String serial = (String) old.get("serialNumber");
        // Leaving out the serial, the PIN or the token name each gives 435.
        assertEquals(435, errorCode(offset(token, App.PIN, null)));
        assertEquals(435, errorCode(offset(token, null, serial)));
        assertEquals(435, errorCode(offset(null, App.PIN, serial)));

        // The elapsed time around the call must be at least 60000 ms, so this test takes over a
        // minute.
        long begin = System.currentTimeMillis();
        Map<String, Object> done = offset(token, App.PIN, serial);
        assertTrue(System.currentTimeMillis() - begin >= 60000, "the job's first wait");
        assertEquals(1, errorCode(done), String.valueOf(done));
        Map<String, Object> cert = (Map<String, Object>) done.get("cert");
        String newSerial = (String) cert.get("serialNumber");
        assertNotEquals(serial, newSerial);
        // The new certificate keeps the old DN, issuer and end date while its serial changes, and
        // both certificates have 2048-bit keys.
        assertEquals(old.get("dn"), cert.get("dn"));
        assertEquals(old.get("issuerDn"), cert.get("issuerDn"));
        assertEquals(old.get("validTo"), cert.get("validTo"), "offset keeps the old end date");
        assertEquals(2048, old.get("keyLength"));
        assertEquals(2048, cert.get("keyLength"), "the key pair the job made in the token");
        assertEquals("Cong Ty Test", ((Map<String, Object>) done.get("customerCa")).get("name"));
        assertEquals(1, done.get("status"), "reported installed");
        assertEquals("CA_CAPBU", done.get("productCode"));

        // A fresh session's /getAllCert must list both the old and the new serial.
        String session = App.session();
        Map<String, Object> all = App.json("/getAllCert", Map.of("sessionId", session));
        assertTrue(serials(all).containsAll(List.of(serial, newSerial)), String.valueOf(serials(all)));

        // After the offset, login still lists both certificates but counts none as due, and
        // listSerialNumberCanOffset is absent.
        Map<String, Object> again = login(token, App.PIN, null);
        assertEquals(1, errorCode(again));
        assertTrue(serials(again).containsAll(List.of(serial, newSerial)));
        assertEquals(0, again.get("certOffsetInUsb"));
        assertNull(again.get("listSerialNumberCanOffset"));
    }
}
