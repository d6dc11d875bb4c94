// Starts the stand-ins on loopback: the BCCS web service (stubs.bccs) on 20110 and the
// time-stamp server (stubs.tsa) on 20111, both using the test CA made by stubs/token/init-token.sh.
package stubs;

import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.bccs.BccsServer;
import stubs.tsa.TsaServer;

public class StandIns {
    public static final int BCCS_PORT = 20110;
    public static final int TSA_PORT = 20111;

    public static void start(Path caDir) throws Exception {
        BccsServer.start(caDir, BCCS_PORT);
        TsaServer.start(caDir, TSA_PORT);
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "target/token"));
    }
}
