/*
 * Launches the program as a separate Java process per option and checks it end to end over HTTP
 * through the App test helper. The main test starts options 1 to 4 in turn; each newer instance
 * must answer in place of the older one, which must then exit. It then checks the About data, the
 * opened page in the process log, the Origin rule, session checks and closing. The other tests end
 * an instance through /shutdownContext and call controller methods directly with a request from a
 * non-local address.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import bo.OffsetRequest;

import controller.FunctionsController;
import support.App;

/**
 * Starts the program in its own process for each app option, as a person would, and ends it.
 */
class StartTest {

    /**
     * Indexed by option minus one; options 1 and 3 both open the extend page.
     */
    private static final String[] PAGES = {"http://127.0.0.1:20110/ui/extend", "http://127.0.0.1:20110/ui/offset",
            "http://127.0.0.1:20110/ui/extend", "http://127.0.0.1:20110/ui/change-info-cust"};

    /**
     * Runs a child JVM with the same Java home and class path, and exports the JDK's internal
     * PKCS#11 packages to class-path code. Output and errors go into one log file that the test
     * searches.
     */
    private static Process launch(String option, File log) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED",
                "--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "app.ExtendToolApplication", option)
                .redirectErrorStream(true).redirectOutput(log).start();
    }

    /**
     * Reads appCode from /getAbout. It is null while no instance answers or the reply lacks it,
     * which makes it the readiness probe.
     */
    private static String appCode() {
        try {
            return (String) ((Map<?, ?>) App.form("/getAbout").get("about")).get("appCode");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Callers confirm the exit through the process, not through the reply.
     */
    private static void end(String path, String... fields) {
        try {
            App.form(path, fields);
        } catch (Exception ex) {
            // the program ends before it answers
        }
    }

    /**
     * Sends an empty POST to /getAbout with the given Origin header and returns only the status
     * code.
     */
    private static int postFrom(String origin) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(App.BASE + "/getAbout")).header("Origin", origin)
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void eachOptionStartsServesItsPageAndEndsTheOlderInstance() throws Exception {
        Process older = null;
        for (int option = 1; option <= 4; option++) {
            File log = File.createTempFile("start-" + option, ".log");
            Process process = launch(String.valueOf(option), log);
            // Polls up to 600 times, every 200 ms (two minutes in all), until the answering
            // instance reports this option.
            for (int i = 0; i < 600 && !String.valueOf(option).equals(appCode()); i++) {
                Thread.sleep(200);
            }
            assertEquals(String.valueOf(option), appCode());
            if (older != null) {
                // Once the new instance answers, the previous one has up to 30 seconds to exit.
                assertTrue(older.waitFor(30, TimeUnit.SECONDS), "the older instance was asked to shut down");
            }
            Map<String, Object> about = (Map<String, Object>) App.form("/getAbout").get("about");
            assertEquals("1.0.0", about.get("version"));
            assertEquals("support@acme-sign.example", about.get("email"));
            // Waits up to 100 × 100 ms for the program to log the page it asks the desktop to
            // open.
            for (int i = 0; i < 100 && !Files.readString(log.toPath()).contains("browse() with"); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(log.toPath()).contains("browse() with " + PAGES[option - 1]));
            older = process;
        }

        // A foreign Origin is refused with 403, while the program's own origin is served.
        assertEquals(403, postFrom("http://other.example"), "a page of another origin");
        assertEquals(200, postFrom("http://127.0.0.1:20110"), "the options' pages");

        String sessionId = App.session();
        assertEquals(true, App.form("/checkSessionID", "objectRequest.sessionId", sessionId).get("isValid"));
        assertEquals(false, App.form("/checkSessionID", "objectRequest.sessionId", "unknown").get("isValid"));
        // A request with no session id is also not valid.
        assertEquals(false, App.form("/checkSessionID").get("isValid"));

        // A wrong session id gets error 203 and must leave the running instance, now option 4's,
        // alive.
        assertEquals(203, ((Map<?, ?>) App.form("/closeApp", "objectRequest.sessionId", "unknown").get("error")).get("errorCode"));
        assertTrue(older.isAlive());
        end("/closeApp", "objectRequest.sessionId", sessionId);
        assertTrue(older.waitFor(30, TimeUnit.SECONDS));
        // Closing with the real session id ends the process with exit code 0.
        assertEquals(0, older.exitValue());
    }

    @Test
    void shutdownContextEndsTheProgram() throws Exception {
        Process process = launch("2", File.createTempFile("start", ".log"));
        // Any answer means an instance is up; the option isn't checked here.
        for (int i = 0; i < 600 && appCode() == null; i++) {
            Thread.sleep(200);
        }
        end("/shutdownContext");
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    void aRequestFromAnotherAddressGetsNothing() throws Exception {
        // A proxy request whose getRemoteAddr gives a non-local address and whose other methods
        // give null. Each controller method called below must return null for it.
        HttpServletRequest remote = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? "192.0.2.7" : null);
        assertNull(FunctionsController.getSession(remote));
        assertNull(FunctionsController.checkSessionID(new bo.ObjectRequestSimple(), remote));
        assertNull(FunctionsController.getUsbList(remote));
        assertNull(FunctionsController.loginOffset(new OffsetRequest(), remote));
        assertNull(FunctionsController.offsetCert(new OffsetRequest(), remote));
    }
}
