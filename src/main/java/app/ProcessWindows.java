/*
 * Finds the process ids of running Windows processes with a given image name. It runs tasklist
 * with CSV output, no header and an image-name filter, then parses each output line into a name
 * and pid pair. Where the command cannot start, or an exception interrupts reading, the failure is
 * logged and the method returns whatever rows it had already gathered.
 */
package app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A running Windows process, as listed by tasklist.
 */
public class ProcessWindows {

    private static final Logger logger = LoggerFactory.getLogger(ProcessWindows.class);

    private final String name;
    private final int pid;

    public ProcessWindows(String name, int pid) {
        this.name = name;
        this.pid = pid;
    }

    public int getPid() {
        return pid;
    }

    /**
     * Lists the running processes of the given image name through Windows tasklist;
     * where that command does not exist the list is empty.
     */
    public static List<ProcessWindows> listRunningProcessesByName(String name) {
        List<ProcessWindows> list = new ArrayList<>();
        try {
            // /FO CSV /NH gives one quoted CSV row per process with no header row, and /FI limits
            // those rows to the requested image name.
            Process process = new ProcessBuilder("tasklist", "/FO", "CSV", "/NH", "/FI", "IMAGENAME eq " + name).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Splitting on the quote-comma-quote separator turns a row such as
                    // "java.exe","1234",... into a first column of "java.exe (leading quote still
                    // attached) and a second column of 1234. A line without that separator, such
                    // as a message line, gives one column and is skipped.
                    String[] columns = line.split("\",\"");
                    if (columns.length > 1 && columns[0].replace("\"", "").equalsIgnoreCase(name)) {
                        // The stored name is the one that was asked for, not the casing tasklist
                        // printed.
                        list.add(new ProcessWindows(name, Integer.parseInt(columns[1].replace("\"", "").trim())));
                    }
                }
            }
        } catch (Exception ex) {
            logger.info("tasklist not available: " + ex.getMessage());
        }
        return list;
    }

    @Override
    public String toString() {
        return "ProcessWindows{name='" + name + "', pid=" + pid + '}';
    }
}
