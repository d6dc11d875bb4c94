/*
 * Builds the embedded Tomcat factory from configured ports: a default HTTP port, extra plain HTTP
 * connectors from one comma-separated list, and HTTPS connectors from another list that all share
 * one keystore and password. On Linux a second keystore path replaces the first when it names an
 * existing regular file. servletContainer parses each list entry on its own, logging and skipping
 * entries that fail, so one bad entry never stops the rest. createHttpsConnector returns null
 * rather than throwing when the keystore file is missing, and such ports get no connector.
 */
package app;

import java.io.File;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.Http11NioProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

import os.OperatingSystem;
import os.OperatingSystemNames;

@Configuration
public class ConnectorConfig {
    private static final Logger logger = LoggerFactory.getLogger(ConnectorConfig.class);

    @Value("${server.http.port.default}")
    private int httpPortDefault;
    @Value("${server.http.port.additionalList}")
    private String httpPortAdditionalList;

    @Value("${server.https.portList}")
    private String httpsPortList;
    @Value("${server.https.keyStore}")
    private String httpsKeyStore;
    @Value("${server.https.keyStoreUbuntu}")
    private String httpsKeyStoreUbuntu;
    @Value("${server.https.keyStorePassword}")
    private String httpsKeyStorePassword;

    @Bean
    public ServletWebServerFactory servletContainer() {
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();

        // Zero or a negative value leaves the factory's own default port in place.
        if (httpPortDefault > 0) {
            tomcat.setPort(httpPortDefault);
        }

        if (!StringUtils.isEmpty(httpPortAdditionalList)) {
            // Entries are not trimmed, so in "8080, 8081" the entry " 8081" makes parseInt throw;
            // the catch logs it and only that entry is skipped.
            String[] ports = httpPortAdditionalList.split(",");
            for (String port : ports) {
                try {
                    int portInt = Integer.parseInt(port);
                    if (portInt > 0) {
                        // createHttpConnector wraps any failure in IllegalStateException, which
                        // the catch below logs, so the loop goes on to the next port.
                        tomcat.addAdditionalTomcatConnectors(createHttpConnector(portInt));
                    }
                } catch (Exception ex) {
                    logger.error("Exception", ex);
                }
            }
        }

        String keyStore = httpsKeyStore;
        OperatingSystemNames systemOS = OperatingSystem.getSystemOS();
        // The Linux path wins only when it exists and is not a directory; on Linux with that file
        // absent, keyStore stays httpsKeyStore.
        if (systemOS.equals(OperatingSystemNames.LINUX)) {
            File f = new File(httpsKeyStoreUbuntu);
            if (f.exists() && !f.isDirectory()) {
                keyStore = httpsKeyStoreUbuntu;
            }
        }

        // All three values are needed; if the port list, the chosen keystore path or the password
        // is empty, no HTTPS connector is added at all.
        if (!StringUtils.isEmpty(httpsPortList) && !StringUtils.isEmpty(keyStore) && !StringUtils.isEmpty(httpsKeyStorePassword)) {
            String[] ports = httpsPortList.split(",");
            for (String port : ports) {
                try {
                    int portInt = Integer.parseInt(port);
                    if (portInt > 0) {
                        Connector connector = createHttpsConnector(portInt, keyStore, httpsKeyStorePassword);
                        // A null connector means the keystore was missing or setup threw; that
                        // port is left out with no connector.
                        if (connector != null)
                            tomcat.addAdditionalTomcatConnectors(connector);
                    }
                } catch (Exception ex) {
                    logger.error("Exception", ex);
                }
            }
        }

        return tomcat;
    }

    /**
     * Creates a plain HTTP connector on the given port.
     *
     * @return Connector object for adding to the tomcat servlet container
     */
    private Connector createHttpConnector(int port) {
        try {
            // Naming the protocol class makes Tomcat use the NIO HTTP/1.1 handler, which the
            // Http11NioProtocol cast in createHttpsConnector relies on.
            Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            connector.setScheme("http");
            connector.setPort(port);
            return connector;
        } catch (Exception ex) {
            throw new IllegalStateException("can't open port: " + port, ex);
        }
    }

    /**
     * Creates the connector (including key information).
     *
     * @return Connector object for adding to the tomcat servlet container, or null if the keystore is unusable
     */
    private Connector createHttpsConnector(int port, String classPathKeystoreFile, String keystorePass) {
        try {
            File keystore = new File(classPathKeystoreFile);
            logger.info(keystore.getAbsolutePath());
            logger.info(keystore.getPath());
            // Checking the file here yields null before any connector exists, so a missing
            // keystore drops only this port.
            if (!keystore.exists() || keystore.isDirectory()) {
                return null;
            }
            Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            connector.setScheme("https");
            connector.setSecure(true);
            connector.setPort(port);
            logger.info(classPathKeystoreFile);
            Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
            protocol.setSSLEnabled(true);
            // A relative keystore path is resolved against the process working directory, not the
            // classpath.
            protocol.setKeystoreFile(keystore.getAbsolutePath());
            protocol.setKeystorePass(keystorePass);
            return connector;
        } catch (Exception ex) {
            logger.error("can't access keystore: [keystore] or truststore: [keystore]", ex);
            return null;
        }
    }
}
