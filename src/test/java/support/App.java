/*
 * Test harness shared by the test classes. start makes token1, starts StandIns and the program's
 * own main once per JVM, then waits until port 20107 accepts connections. form, json and send POST
 * to the program and parse its JSON reply into maps and lists. withDialogs runs a request on
 * another thread. Meanwhile the calling thread finds each newly shown JDialog and answers it on
 * the Swing event thread, in the order given.
 */
package support;

import app.ExtendToolApplication;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import stubs.StandIns;

/**
 * Starts the program as its own main does, beside a SoftHSM token made by stubs/token/init-token.sh
 * and the stand-ins, and talks to it over HTTP as the web page does; answers its Swing dialogs.
 */
public final class App {
    public static final String BASE = "http://127.0.0.1:20107";
    public static final String PIN = "1234";
    /**
     * Parent of the file that SOFTHSM2_CONF names; init-token.sh writes there and tests read
     * ca.crt and ca.key from it. Class loading fails if the variable is unset.
     */
    public static final Path TOKEN_DIR = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Dialogs already answered, compared by identity; a window stays here after it closes, so
     * nextDialog never hands the same one out twice.
     */
    private static final Set<Window> handled = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Read and set only inside the synchronized start.
     */
    private static boolean started;

    private App() {
    }

    /** Makes (or remakes) a token with that label and subject ("" for the default subject). */
    public static void makeToken(String label, String subject) throws Exception {
        // Passes the directory, label, PIN, a second fixed value and the subject to the script.
        Process process = new ProcessBuilder("bash", "stubs/token/init-token.sh", TOKEN_DIR.toString(), label, PIN, "12345678", subject)
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the script cannot stall on a full pipe; it is kept
        // for the exception message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("init-token.sh failed for " + label + ": " + output);
        }
    }

    public static synchronized void start(String appOption) throws Exception {
        // Later calls return at once whatever appOption they pass, so the first caller in the JVM
        // decides the option.
        if (started) {
            return;
        }
        // Token first, then StandIns, then the program's main; start returns only once port 20107
        // accepts.
        makeToken("token1", "");
        StandIns.start(TOKEN_DIR);
        ExtendToolApplication.main(new String[]{appOption});
        waitForPort(20107);
        started = true;
    }

    public static void waitForPort(int port) throws InterruptedException {
        // 600 tries 100 ms apart, about a minute plus connect time, before giving up.
        for (int i = 0; i < 600; i++) {
            // A successful connect is closed at once; any failure, such as a refused connection,
            // means sleep and retry.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception ex) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    public static String session() throws Exception {
        // Asks the program for a session on every call; nothing is cached.
        return (String) form("/getSession").get("sessionId");
    }

    /** The token names that /getUsbList gives. */
    @SuppressWarnings("unchecked")
    public static List<String> usbList() throws Exception {
        return (List<String>) send("/getUsbList", "application/x-www-form-urlencoded", "");
    }

    /** POSTs form fields (name, value, name, value ...) and returns the JSON answer, null for an empty body. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> form(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // i + 1 < length drops a trailing name without a value: three fields send only the first
        // pair.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            // A null value leaves out the whole pair: ("a", null, "b", "x y") sends b=x+y, since
            // URLEncoder writes a space as +.
            if (fields[i + 1] != null) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
        }
        return (Map<String, Object>) send(path, "application/x-www-form-urlencoded", body.toString());
    }

    /** POSTs {"objectRequest": objectRequest} as JSON. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> json(String path, Map<String, Object> objectRequest) throws Exception {
        return (Map<String, Object>) send(path, "application/json", JSON.writeValueAsString(Collections.singletonMap("objectRequest", objectRequest)));
    }

    private static Object send(String path, String type, String body) throws Exception {
        // Every request is a POST, /getSession and /getUsbList included; no request timeout is
        // set.
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        String text = response.body();
        // Parsed as a plain Object, so a JSON object becomes a Map and an array a List; callers
        // cast to what they expect.
        return text == null || text.isEmpty() ? null : JSON.readValue(text, Object.class);
    }

    /**
     * Runs the call while answering, in order, the dialogs it opens: "pin:NNNN" types the PIN and logs in,
     * "cancel" presses the dialog's cancel button, "ok" presses the first button, "select:N" chooses row N.
     */
    public static <T> T withDialogs(Callable<T> call, String... answers) throws Exception {
        // The request runs on the common pool, leaving this thread free to answer dialogs; a
        // checked exception is wrapped and later surfaces from get.
        CompletableFuture<T> result = CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Each answer waits for one new dialog; with no answers the call must finish without any
        // dialog, or get times out after 180 s.
        for (String answer : answers) {
            JDialog dialog = nextDialog();
            // invokeAndWait performs the clicks on the event thread and returns only when they are
            // done, so the next search follows this answer.
            SwingUtilities.invokeAndWait(() -> answer(dialog, answer));
        }
        return result.get(180, TimeUnit.SECONDS);
    }

    private static JDialog nextDialog() throws InterruptedException {
        // Up to 600 rounds 100 ms apart, about a minute, for a dialog to show.
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                // handled.add is true only the first time a window is seen, so an answered dialog
                // that is still showing is skipped.
                if (window instanceof JDialog && window.isShowing() && handled.add(window)) {
                    // Waits 200 ms after the dialog is first seen before handing it over to be
                    // answered.
                    Thread.sleep(200);
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no dialog opened");
    }

    private static void answer(JDialog dialog, String answer) {
        if (answer.startsWith("pin:")) {
            // The text after pin: is typed as is, so a bare "pin:" types an empty PIN.
            find(dialog, JPasswordField.class).setText(answer.substring(4));
            button(dialog, "Đăng nhập").doClick();
        } else if (answer.startsWith("select:")) {
            // select:0 picks the first row; a table is used when present, otherwise a list.
            int row = Integer.parseInt(answer.substring(7));
            JTable table = find(dialog, JTable.class);
            if (table != null) {
                table.setRowSelectionInterval(row, row);
            } else {
                find(dialog, JList.class).setSelectedIndex(row);
            }
            button(dialog, "Select").doClick();
        } else if ("cancel".equals(answer)) {
            // Tries the button labelled Hủy first, then one labelled Cancel.
            AbstractButton cancel = button(dialog, "Hủy");
            (cancel != null ? cancel : button(dialog, "Cancel")).doClick();
        } else {
            // Any other answer, such as ok, clicks the first button found depth-first.
            find(dialog, AbstractButton.class).doClick();
        }
    }

    /**
     * Depth-first walk in component order; the first match wins, and null means none, so a later
     * doClick would throw.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton found = button((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same walk as button, matched by type: the first instance of the class, or null.
     */
    private static <C> C find(Container container, Class<C> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                C found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
