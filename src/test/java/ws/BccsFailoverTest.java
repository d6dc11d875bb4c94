package ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.ExtendToolApplication;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.App;

/**
 * The BCCS calls go on to the next URL when one can't be reached, and the jobs report an error when none can.
 */
@SuppressWarnings("unchecked")
class BccsFailoverTest {

    private static final String BCCS = "http://127.0.0.1:20110/bccs";
    private static String closed;
    private static String session;

    @BeforeAll
    static void start() throws Exception {
        App.start("1");
        session = App.session();
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/bccs";
        }
    }

    @AfterEach
    void restore() {
        urls(BCCS, BCCS, BCCS);
    }

    static void urls(String first, String second, String third) {
        ExtendToolApplication.URL_BCCS_WS_1 = first;
        ExtendToolApplication.URL_BCCS_WS_2 = second;
        ExtendToolApplication.URL_BCCS_WS_3 = third;
    }

    static Map<String, Object> certList() throws Exception {
        return ((List<Map<String, Object>>) App.form("/getCertList", "objectRequest.sessionId", session)
                .get("certList")).get(0);
    }

    @Test
    void goesOnToTheNextUrl() throws Exception {
        urls(closed, BCCS, closed);
        Map<String, Object> result = (Map<String, Object>) certList().get("resultCaDigitalResponse");
        assertEquals(3, result.get("statusCts"));
        Map<String, Object> provinces = App.form("/getlistProvinceToolGH", "objectRequest.sessionId", session);
        assertEquals(3, ((List<?>) provinces.get("lstArea")).size());

        urls(closed, closed, BCCS);
        Map<String, Object> dtv = App.form("/checkUserDtv", "objectRequest.sessionId", session,
                "objectRequest.inputUser", "dtv01");
        assertEquals("00", ((Map<String, Object>) dtv.get("resultCaDigitalResponse")).get("errorCode"));
    }

    @Test
    void reportsTheErrorWhenNoneAnswers() throws Exception {
        urls(closed, closed, closed);
        Map<String, Object> cert = certList();
        assertEquals("Cong Ty Test", cert.get("cn"));
        assertNull(cert.get("resultCaDigitalResponse"));
        assertNull(App.form("/getlistProvinceToolGH", "objectRequest.sessionId", session).get("lstArea"));
        Map<String, Object> dtv = App.form("/checkUserDtv", "objectRequest.sessionId", session,
                "objectRequest.inputUser", "dtv01");
        assertEquals(100, ((Map<String, Object>) dtv.get("error")).get("errorCode"));
    }
}
