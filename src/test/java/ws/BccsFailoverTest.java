/*
 * Checks failover across the program's three BCCS URLs. The tests assign the URLs straight to
 * ExtendToolApplication's static fields and restore all three to the working address after each
 * test. A port bound and released once gives a URL where nothing listens. httpsFront puts a TLS
 * listener with an openssl-made certificate in front of port 20110 and copies bytes both ways.
 * That lets the tests see which server certificates the program accepts.
 */
package ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.ExtendToolApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.App;

/**
 * The BCCS calls go on to the next URL when one can't be reached, and the jobs report an error when none can.
 */
@SuppressWarnings("unchecked")
class BccsFailoverTest {

    static final String BCCS = "http://127.0.0.1:20110/bccs";
    private static String closed;
    private static String session;

    @BeforeAll
    static void start() throws Exception {
        App.start("1");
        session = App.session();
        // Port 0 takes any free port; closing the socket at once leaves nothing listening there,
        // so calls to this URL normally fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/bccs";
        }
    }

    @AfterEach
    void restore() {
        urls(BCCS, BCCS, BCCS);
    }

    static void urls(String first, String second, String third) {
        // Static fields of the program in this same JVM, so the next request sees the new URLs.
        ExtendToolApplication.URL_BCCS_WS_1 = first;
        ExtendToolApplication.URL_BCCS_WS_2 = second;
        ExtendToolApplication.URL_BCCS_WS_3 = third;
    }

    static Map<String, Object> certList() throws Exception {
        // First entry of certList; an empty list throws IndexOutOfBoundsException.
        return ((List<Map<String, Object>>) App.form("/getCertList", "objectRequest.sessionId", session)
                .get("certList")).get(0);
    }

    static Object dtvErrorCode() throws Exception {
        Map<String, Object> dtv = App.form("/checkUserDtv", "objectRequest.sessionId", session, "objectRequest.inputUser", "dtv01");
        // The code is in the top-level error when the call failed, otherwise in
        // resultCaDigitalResponse; success is the string 00, failure the number 100.
        return dtv.get("error") != null ? ((Map<String, Object>) dtv.get("error")).get("errorCode")
                : ((Map<String, Object>) dtv.get("resultCaDigitalResponse")).get("errorCode");
    }

    // an HTTPS front for the BCCS stand-in whose certificate, for that subjectAltName, is of the test CA or self-signed
    static String httpsFront(boolean ofTestCa, String altName) throws Exception {
        Path dir = Files.createTempDirectory("https");
        String ca = App.TOKEN_DIR.toAbsolutePath().toString();
        // The certificate lasts two days, carries only the given subjectAltName and is signed
        // either by the CA in TOKEN_DIR with serial 7 or by its own key.
        String script = "echo subjectAltName=" + altName + " > ext.cnf && openssl req -new -newkey rsa:2048 -nodes -keyout key.pem -subj /CN=bccs -out req.pem"
                + " && openssl x509 -req -in req.pem -days 2 -extfile ext.cnf -out cert.pem "
                + (ofTestCa ? "-CA " + ca + "/ca.crt -CAkey " + ca + "/ca.key -set_serial 7" : "-signkey key.pem")
                + " && openssl pkcs12 -export -in cert.pem -inkey key.pem -out tls.p12 -passout pass:secret";
        Process openssl = new ProcessBuilder("bash", "-c", script).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(openssl.getInputStream().readAllBytes());
        // Output is read before waitFor so openssl cannot stall; it is also the failure message.
        assertEquals(0, openssl.waitFor(), output);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("tls.p12").toFile())) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are given; only the server side presents a certificate.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 again, so each front gets its own free port, named in the returned URL.
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(0);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    // Opens one connection to port 20110 per accepted client; any exception ends
                    // the loop and the front.
                    Socket client = server.accept();
                    Socket bccs = new Socket("127.0.0.1", 20110);
                    // Two pipes, one per direction, each on its own thread.
                    pipe(client, bccs);
                    pipe(bccs, client);
                } catch (Exception ex) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return "https://127.0.0.1:" + server.getLocalPort() + "/bccs";
    }

    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            // Closing both sockets when either direction ends also makes the other pipe's copy
            // stop with an exception.
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (Exception ex) {
                // the other side ended, or the TLS handshake failed
            }
        });
        // Daemon threads never keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    void httpsServersMustHaveATrustedCertificateForTheirName() throws Exception {
        // The second and third URLs are closed, so only the first server's certificate decides the
        // outcome.
        urls(httpsFront(true, "IP:127.0.0.1"), closed, closed);
        assertEquals("00", dtvErrorCode(), "a certificate of the CA in config/ca, for 127.0.0.1");
        urls(httpsFront(false, "IP:127.0.0.1"), closed, closed);
        assertEquals(100, dtvErrorCode(), "self-signed");
        urls(httpsFront(true, "DNS:bccs.example"), closed, closed);
        assertEquals(100, dtvErrorCode(), "for another name");
    }

    @Test
    void goesOnToTheNextUrl() throws Exception {
        urls(closed, BCCS, closed);
        // Only the second URL answers, so the BCCS result shows the call went past the closed
        // first URL.
        Map<String, Object> result = (Map<String, Object>) certList().get("resultCaDigitalResponse");
        assertEquals(3, result.get("statusCts"));
        Map<String, Object> provinces = App.form("/getlistProvinceToolGH", "objectRequest.sessionId", session);
        assertEquals(3, ((List<?>) provinces.get("lstArea")).size());

        // Now only the third URL answers.
        urls(closed, closed, BCCS);
        Map<String, Object> dtv = App.form("/checkUserDtv", "objectRequest.sessionId", session,
                "objectRequest.inputUser", "dtv01");
        assertEquals("00", ((Map<String, Object>) dtv.get("resultCaDigitalResponse")).get("errorCode"));
    }

    @Test
    void reportsTheErrorWhenNoneAnswers() throws Exception {
        urls(closed, closed, closed);
        // The certificate still comes from the token, just without any BCCS result attached.
        Map<String, Object> cert = certList();
        assertEquals("Cong Ty Test", cert.get("cn"));
        assertNull(cert.get("resultCaDigitalResponse"));
        // The provinces list is simply absent; no error is checked here.
        assertNull(App.form("/getlistProvinceToolGH", "objectRequest.sessionId", session).get("lstArea"));
        Map<String, Object> dtv = App.form("/checkUserDtv", "objectRequest.sessionId", session,
                "objectRequest.inputUser", "dtv01");
        // With all three URLs closed, the error comes back with code 100.
        assertEquals(100, ((Map<String, Object>) dtv.get("error")).get("errorCode"));
    }
}
