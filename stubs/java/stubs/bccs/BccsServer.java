// Stand-in for the provider's BCCS web service (not the real system): publishes BccsServiceImpl, which
// answers every call from what it was sent, its data file and the test CA made by stubs/token/init-token.sh.
package stubs.bccs;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.ws.Endpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BccsServer {

    private static final Logger logger = LoggerFactory.getLogger(BccsServer.class);

    /** the data file; another one can be named with -Dbccs.data=PATH */
    public static final String DATA_FILE = "stubs/bccs/data.properties";

    private static volatile BccsServiceImpl service;

    /**
     * Publishes the stand-in at http://127.0.0.1:PORT/bccs, issuing certificates with caDir/ca.key and caDir/ca.crt.
     */
    public static Endpoint start(Path caDir, int port) throws Exception {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("bccs.data", DATA_FILE)),
                StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        String address = "http://127.0.0.1:" + port + "/bccs";
        BccsServiceImpl impl = new BccsServiceImpl(new BccsCa(caDir), data, address);
        Endpoint endpoint = Endpoint.publish(address, impl);
        service = impl;
        logger.info("BCCS stand-in published at " + address);
        return endpoint;
    }

    /**
     * Test hook, the only way to pay: marks the renewal order of that certificate serial paid.
     * False when the serial has no signed request form to pay for.
     */
    public static boolean markPaid(String serial) {
        BccsServiceImpl impl = service;
        return impl != null && impl.markPaid(serial);
    }
}
