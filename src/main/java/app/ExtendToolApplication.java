/*
 * Desktop launcher entry point: main sets JVM proxy properties, ends any earlier instance,
 * installs SSL trust and then starts the Spring context non-headless so browser launching works.
 * The first argument picks the app option, which selects the set of three service URLs loaded into
 * public static fields and the web page opened in the browser. Shared state lives in static fields
 * that other classes read: the context, the TokenManager, the staff code and the option. closeApp
 * reverses startup by killing other processes with the run file name, closing the context and
 * exiting.
 */
package app;

import constant.PluginConstant;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

import os.OperatingSystem;
import os.OperatingSystemNames;

import usb.CertInfo;
import usb.TokenManager;

import utils.SSLUtils;

@SpringBootApplication
@ComponentScan(basePackages = {"controller","ws"})
@Import({
		ConnectorConfig.class,
		WebConfig.class
})
public class ExtendToolApplication {

	static {
		// Static initializers run in textual order, so this property is set before the logger
		// field below is created and before Spring configures logging.
		System.setProperty("logging.config", "classpath:logback.xml");
	}

	private static final Logger logger = LoggerFactory.getLogger(ExtendToolApplication.class);

	public static ConfigurableApplicationContext ctx;
	private static TokenManager tokenManager = null;
	private static OperatingSystemNames systemOS;

	public static String URL_BCCS_WS_1;
	public static String URL_BCCS_WS_2;
	public static String URL_BCCS_WS_3;

	private static String UI_URL;
	private static String OFFSET_URL;
	private static String CHANGE_INFO_CUST;

	private final static LoginFrame frame = new LoginFrame();

	// Stays "" until main reads active.mode after the context has started.
	public static String APP_MODE = "";
	public static String DEV_APP_MODE = "development";
	public static String PROD_APP_MODE = "production";
	// volatile plus the synchronized accessors make updates from other threads visible; main
	// resets it to "" after startup.
	private volatile static String STAFF_CODE = "";
	// Used when main gets no argument.
	public volatile static String APP_OPTION = PluginConstant.OFFSET_APP_CODE;

	public static synchronized void setStaffCodeOffset(String staffCode) {
		STAFF_CODE = staffCode;
	}

	public static synchronized String getStaffCodeOffset() {
		return STAFF_CODE;
	}

	public static void main(String[] args) {
		setProxy();
		// The earlier instance is asked to stop before run() starts this one's context.
		shutdownOtherInstance();
		initSsl();
		if (args.length > 0) {
			APP_OPTION = args[0];
		}
		// Spring Boot runs headless by default; headless(false) is needed for Desktop browsing to
		// be supported.
		ctx = new SpringApplicationBuilder(ExtendToolApplication.class).headless(false).run(args);
		Environment environment = ctx.getEnvironment();
		// Must follow run() because the URLs come from the environment; an option matching no
		// known code loads the plain bccs1 to bccs3 keys.
		initBccsConnection(environment, APP_OPTION);

		APP_MODE = environment.getProperty("active.mode");

		systemOS = OperatingSystem.getSystemOS();

		tokenManager = new TokenManager();

		STAFF_CODE = "";

		// Only the extend and combined options list the certificates from all tokens, and the list
		// is only logged.
		if (PluginConstant.EXTEND_APP_CODE.equals(APP_OPTION) || PluginConstant.EXTEND_AND_OFFSET.equals(APP_OPTION)) {
			browseDesktop(UI_URL);

			List<CertInfo> certInfoList = tokenManager.getCertInfoListInAllToken();
			if (certInfoList != null && !certInfoList.isEmpty()) {
				logger.info("Tìm thấy " + certInfoList.size() + " CTS");
				logger.info(certInfoList.toString());
			}
		} else if (PluginConstant.OFFSET_APP_CODE.equals(APP_OPTION)) {
			browseDesktop(OFFSET_URL);
		} else if (PluginConstant.CHANGE_INFO_CUST_CODE.equals(APP_OPTION)) {
			browseDesktop(CHANGE_INFO_CUST);
		}
	}

	// Returns false instead of throwing; catching Throwable also covers AWT errors when no desktop
	// is available.
	public static boolean browseDesktop(String uri) {
		logger.info("Trying to use Desktop.getDesktop().browse() with " + uri);
		try {
			if (!Desktop.isDesktopSupported()) {
				logger.error("Platform is not supported.");
				return false;
			}
			if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				logger.error("BROWSE is not supported.");
				return false;
			}
			Desktop.getDesktop().browse(new URI(uri));
			return true;
		} catch (Throwable t) {
			logger.error("Error using desktop browse.", t);
			return false;
		}
	}

	private static void shutdownOtherInstance() {
		try {
			// The runtime name is parsed as "pid@host"; if that fails, the outer catch skips the
			// kill step, but the HTTP shutdown below still runs.
			int pid = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
			logger.info("pid: " + pid);

			// main has not set systemOS yet when this runs, so it is resolved here.
			if (systemOS == null) {
				systemOS = OperatingSystem.getSystemOS();
			}
			if (OperatingSystemNames.WINDOWS.equals(systemOS)) {
				List<ProcessWindows> processList = ProcessWindows.listRunningProcessesByName(PluginConstant.RUN_FILE);
				// Every process with the run file name except this one is force-killed; a failed
				// kill is logged and the rest continue.
				processList.stream().filter(processWindows -> processWindows != null && processWindows.getPid() != pid).forEach(processWindows -> {
					try {
						logger.info("taskkill /F /PID " + processWindows.getPid());
						Runtime.getRuntime().exec("taskkill /F /PID " + processWindows.getPid());
					} catch (Exception ex) {
						logger.error("ERROR", ex);
					}
				});
			} else if (OperatingSystemNames.LINUX.equals(systemOS)) {
			}
		} catch (Exception e) {
			logger.info("ERROR: ", e);
		}

		// Posts to the local shutdown endpoint whatever the kill step did; when nothing listens,
		// the IOException is logged as no instance, and the response is not checked.
		try (CloseableHttpClient closeableHttpClient = HttpClientBuilder.create().build()) {
			HttpPost httpPost = new HttpPost("http://127.0.0.1:20107/shutdownContext");
			closeableHttpClient.execute(httpPost);
			logger.info("SHUTDOWN");
		} catch (IOException e) {
			logger.info("NO INSTANCE: Ex", e);
		}
	}

	private static void initBccsConnection(Environment environment, String appOption) {
		if (PluginConstant.OFFSET_APP_CODE.equals(appOption)) {
			URL_BCCS_WS_1 = environment.getProperty("custom.server.bccs_offset_1");
			URL_BCCS_WS_2 = environment.getProperty("custom.server.bccs_offset_2");
			URL_BCCS_WS_3 = environment.getProperty("custom.server.bccs_offset_3");
		} else if (PluginConstant.CHANGE_INFO_CUST_CODE.equals(appOption)){
			URL_BCCS_WS_1 = environment.getProperty("custom.server.bccs_change_cust_1");
			URL_BCCS_WS_2 = environment.getProperty("custom.server.bccs_change_cust_2");
			URL_BCCS_WS_3 = environment.getProperty("custom.server.bccs_change_cust_3");
		} else {
			URL_BCCS_WS_1 = environment.getProperty("custom.server.bccs1");
			URL_BCCS_WS_2 = environment.getProperty("custom.server.bccs2");
			URL_BCCS_WS_3 = environment.getProperty("custom.server.bccs3");
		}

		// These three page URLs are loaded for every option.
		UI_URL = environment.getProperty("custom.server.ui");
		OFFSET_URL = environment.getProperty("custom.server.offset");
		CHANGE_INFO_CUST = environment.getProperty("custom.server.change_info_cust");
	}

	private static void initSsl() {
		SSLUtils.trustKnownCas();
	}

	public static TokenManager getTokenManager() {
		return tokenManager;
	}

	public static LoginFrame getFrame() {
		return frame;
	}

	private static void setProxy() {
		// The path is relative to the working directory; a missing file throws into the outer
		// catch and no proxy property is changed.
		try (InputStream configAppIS = Files.newInputStream(Paths.get("config/proxy.properties"))) {
			Properties configProxy = new Properties();
			configProxy.load(configAppIS);

			String proxyOption = configProxy.getProperty("proxy");
			String useSystemProxies = configProxy.getProperty("useSystemProxies");
			logger.info("useSystemProxies: {}, {}", proxyOption, useSystemProxies);

			// Any value other than "1" after trimming, including an absent key, leaves the proxy
			// settings alone.
			if (proxyOption == null || !"1".equals(proxyOption.trim())) {
				return;
			}

			// useSystemProxies=1 takes precedence over the explicit host and port.
			if (useSystemProxies != null && "1".equals(useSystemProxies.trim())) {
				logger.info("SET USING PROXY SYSTEM");
				System.setProperty("java.net.useSystemProxies", "true");
				return;
			}

			logger.info("SET USING PROXY HTTP/HTTPS");
			String host = configProxy.getProperty("http_host");
			String port = configProxy.getProperty("http_port");
			String nonProxyHosts = configProxy.getProperty("nonProxyHosts");

			// System.setProperty rejects null values, so if http_host, http_port or nonProxyHosts
			// is absent, the NullPointerException ends configuration in the outer catch.
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", host);
			System.setProperty("https.proxyPort", port);
			System.setProperty("http.nonProxyHosts", nonProxyHosts);

			logger.info("detecting proxies");
			List<Proxy> proxies = null;
			try {
				// The selector is queried only to log what it returns for a sample HTTP address.
				proxies = ProxySelector.getDefault().select(new URI("http://dantri.com.vn"));
			} catch (Exception ex) {
				logger.error("ERROR", ex);
			}

			if (proxies != null) {
				for (Proxy proxy : proxies) {
					logger.info("proxy type: " + proxy.type());

					InetSocketAddress addr = (InetSocketAddress) proxy.address();

					// A DIRECT entry has no address; in that case system proxies are turned off
					// and the configured properties are logged.
					if (addr == null || addr.getHostName() == null || addr.getHostName().equalsIgnoreCase("http")) {
						logger.info("No Proxy");
						System.setProperty("java.net.useSystemProxies", "false");

						logger.info("Set proxies: ");
						logger.info("proxy hostname: " + System.getProperty("http.proxyHost") + ", " + System.getProperty("https.proxyHost"));
						logger.info("proxy port: " + System.getProperty("http.proxyPort") + ", " + System.getProperty("https.proxyPort"));
					} else {
						logger.info("proxy hostname: " + addr.getHostName());
						logger.info("proxy port: " + addr.getPort());
						logger.info("non proxy host: " + System.getProperty("http.nonProxyHosts"));
					}
				}
			}
		} catch (Exception ex) {
			logger.error("ERROR", ex);
		} finally {
			// Logs the effective settings whether or not configuration succeeded.
			logger.info("proxy SYSTEM: {}", System.getProperty("java.net.useSystemProxies"));
			logger.info("proxy hostname: {}, {}", System.getProperty("http.proxyHost"), System.getProperty("https.proxyHost"));
			logger.info("proxy port: {}, {}", System.getProperty("http.proxyPort"), System.getProperty("https.proxyPort"));
			logger.info("nonProxyHosts: {}", System.getProperty("http.nonProxyHosts"));
		}
	}

	public static void closeApp() {
		List<ProcessWindows> processList = ProcessWindows.listRunningProcessesByName(PluginConstant.RUN_FILE);
		if (processList != null && !processList.isEmpty()) {
			for (ProcessWindows processWindows : processList) {
				// Unlike shutdownOtherInstance, this compares against ProcessHandle's pid and runs
				// without an OS check.
				if (processWindows.getPid() == ProcessHandle.current().pid()) {
					continue;
				}
				try {
					logger.info("taskkill /F /PID " + processWindows.getPid());
					Runtime.getRuntime().exec("taskkill /F /PID " + processWindows.getPid());
				} catch (Exception ex) {
					logger.error("ERROR", ex);
				}
			}
		}

		try {
			// The context is closed before exit so beans shut down; if close throws, exit is
			// skipped and only the error is logged.
			ctx.close();
			System.exit(0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
