/*
 * Reads a launch file named on the command line and takes its url and client entries. It then
 * fetches a launch specification from that server, checks the launcher version it requires,
 * refreshes a local jar cache in which every jar is checked against a downloaded signature, and
 * starts the client in a separate Java process. main sets JVM system properties from prefs before
 * it builds an instance, and run calls its steps in a fixed order; the later steps read the fpls
 * field that the download step fills. The child process receives the proxy that the downloaders
 * found and the credentials held by the proxy authenticator. The static prefs, logger, jar cache
 * directory and resource bundle are shared process-wide; the bundle is assigned only inside main.
 */
package com.misalia.launcher;

import com.misalia.fpsigner.signing.Verifier;
import com.misalia.launcher.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FpLauncher {
	private final static String VERSION = "1.1.1";
	private final static String API_ENCODING = "UTF-8";
	private final static String CACHE_DIR_NAME = ".fusionplace";
	private static final int RETURN_CODE_SUCCESSFUL = 0;
	/**
	 * Kept as a long so the day arithmetic below stays in long: 100 days is 8,640,000,000 ms,
	 * which is past the int range.
	 */
	private static long MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24; // 1 day.
	/**
	 * Evaluated at class load, so the cache directories under user.home are created before main
	 * runs.
	 */
	private final static File jarCacheDir = getJarCacheDir();
	private final static FpLauncherPrefs prefs = new FpLauncherPrefs();
	private final static Logger logger = new Logger("launcher",
			"fusion_place launcher " + VERSION);
	private static ResourceBundle resourceBundle;
	/**
	 * Null until downloadFpLaunchSpecification runs; the version check, jar download, request
	 * server URL and heap and IPv4 options all read it, so they depend on run's order.
	 */
	private FpLaunchSpecification fpls;
	private final String url;
	private final String client;
	private final Platform platform;
	/**
	 * Instances are built only in main after resourceBundle is assigned, so this initializer
	 * receives the loaded bundle rather than null.
	 */
	private final ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator(
			prefs, resourceBundle);
	private final Downloader mainDownloader;

	static {
		// An empty list re-enables Basic authentication for HTTPS tunnelling through a proxy,
		// which the JDK disables by default; the child JVM gets the same setting from
		// httpAuthTunnelingDisabledSchemes.
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		// Routes the proxy selector library's messages into the launcher log, filling the
		// placeholders with MessageFormat; levels other than ERROR, WARNING and INFO are dropped.
		jp.co.fusions.win_proxy_selector.util.Logger.setBackend(new jp.co.fusions.win_proxy_selector.util.Logger.LogBackEnd() {

			@Override
			public void log(Class<?> clazz,
					jp.co.fusions.win_proxy_selector.util.Logger.LogLevel logLevel,
					String msg, Object... params) {
				switch (logLevel) {
				case ERROR:
				case WARNING:
				case INFO:
					logger.log(MessageFormat.format(msg, params));
					break;
				}
			}
		});
	}

	public static void main(String[] args) {
		logger.log("Started fp launcher.");
		if (prefs.getDebugNetworking()) {
			System.setProperty("javax.net.debug", "all");
		}
		if (prefs.getUseWindowsKeyStore()) {
			System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
			System.setProperty("javax.net.ssl.keyStoreType", "Windows-MY");
		}
		String tlsProtocols = prefs.getTLSProtocols();
		if (tlsProtocols != null) {
			if (tlsProtocols.length() > 0) {
				System.setProperty("jdk.tls.client.protocols", tlsProtocols);
			}
		}
		// These come after the specific settings above, so a prefs entry with the same key, such
		// as javax.net.debug, replaces the value set earlier.
		for (Map.Entry<String, String> systemProperty : prefs
				.getSystemProperties().entrySet()) {
			System.setProperty(systemProperty.getKey(),
					systemProperty.getValue());
		}
		printProperty("java.home");
		printProperty("java.net.useSystemProxies");
		printProperty("javax.net.debug");
		printProperty("javax.net.ssl.trustStoreType");
		printProperty("javax.net.ssl.keyStoreType");
		printProperty("jdk.tls.client.protocols");
		logger.log("is OS 64 bit = " + isOs64Bit());
		// Only English and Japanese bundles are chosen; any other default language falls back to
		// English.
		resourceBundle = getResourceBundle(new Locale(getDefaultLanguage()));
		// The first argument is the launch file path and the optional second one is the platform;
		// with no arguments only a message is shown.
		if (args.length == 0) {
			String message = resourceBundle
					.getString("msg.invoke.by.double.clicking.fplp.file");
			logger.showInfo(message);
		} else {
			try {
				String fplpFileName = args[0];
				Platform platform = (args.length > 1) ? getPlatform(args[1])
						: Platform.WINDOWS; // default platform is Windows.
				Map<String, List<String>> fplp = readFplp(fplpFileName);
				String url = getFplpValue(fplp, "url", fplpFileName);
				String client = getFplpValue(fplp, "client", fplpFileName);
				FpLauncher launcher = new FpLauncher(url, client, platform);
				launcher.run();
				logger.log("Ended fp launcher.");
			} catch (Exception e) {
				logger.fail(e,
						resourceBundle.getString("msg.exception.encountered"));
			}
		}
		System.exit(RETURN_CODE_SUCCESSFUL);
	}

	/**
	 * Matching ignores case, so "Linux" gives LINUX, while an unknown value such as "solaris"
	 * gives WINDOWS.
	 */
	private static Platform getPlatform(String platform) {
		switch (platform.toLowerCase()) {
		case "linux":
			return Platform.LINUX;
		case "mac":
			return Platform.MAC;
		case "windows":
			return Platform.WINDOWS;
		default:
			return Platform.WINDOWS; // default platform is Windows.
		}
	}

	private static void printProperty(String key) {
		logger.log(key + "=" + System.getProperty(key));
	}

	/**
	 * A key that is missing or has an empty value list is reported with both the key and the file
	 * name; the throw only satisfies the compiler and is reached only if logger.fail returns.
	 */
	private static String getFplpValue(Map<String, List<String>> fplp,
			String key, String fplpFileName) {
		String value = getSingleValue(fplp, key, null);
		if (value == null) {
			logger.fail(resourceBundle.getString("msg.invalid.fplp")
					.replace("[%1]", key).replace("[%2]", fplpFileName));
			throw new RuntimeException("Should not come here.");
		} else {
			return value;
		}
	}

	/**
	 * Any failure, a missing file included, is reported with the file name through the same fail
	 * path.
	 */
	private static Map<String, List<String>> readFplp(String fplpFileName) {
		try {
			return Util.toKeyValues(Util.read(new FileReader(new File(fplpFileName))));
		} catch (Exception e) {
			logger.fail(e, resourceBundle.getString("msg.failed.reading.fplp")
					.replace("[%1]", fplpFileName));
			throw new RuntimeException("Should not come here.");
		}
	}

	private static String getDefaultLanguage() {
		Locale locale = Locale.getDefault();
		if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			return locale.getLanguage();
		} else if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
			return locale.getLanguage();
		} else {
			return Locale.ENGLISH.getLanguage();
		}
	}

	private FpLauncher(String url, String client, Platform platform) {
		this.url = url;
		this.client = client;
		this.platform = platform;
		this.mainDownloader = new Downloader(logger, getProxyAddress(),
				isProxySocks(), this.platform);
	}

	private static ResourceBundle getResourceBundle(Locale locale) {
		return ResourceBundle.getBundle(Captions.class.getName(), locale);
	}

	/**
	 * fpls must be loaded before the version check, the jar work and the client start. Purging
	 * runs before downloading, so a jar deleted for its age is fetched again in the same run.
	 */
	private void run() throws Exception {
		setupCommunicationConfigurations();
		downloadFpLaunchSpecification();
		checkLauncherVersion();
		purgeOldJarFiles();
		downloadJars();
		executeClient();
	}

	private void setupCommunicationConfigurations() {
		logger.log("Setting up communication configurations.");
		if (prefs.getPreferIPv4StackForLauncher()) {
			System.setProperty("java.net.preferIPv4Stack", "true");
		}
		// Installed before any download so that proxy authentication challenges reach
		// proxyAuthenticator.
		Authenticator.setDefault(proxyAuthenticator);
		logger.log("Ended setting up communication configurations.");
	}

	private void downloadFpLaunchSpecification() {
		logger.log("Downloading fp launch specifications.");
		fpls = this.getFusionPlaceLaunchSpecification();
		logger.log("Downloaded fp launch specifications.");
	}

	/**
	 * Fails only when the specification asks for a newer version than VERSION; prefs can turn the
	 * check off completely.
	 */
	private void checkLauncherVersion() {
		if (prefs.getLauncherVersionCheckDisabled()) {
			return;
		}
		String requiredVersion = fpls.getRequiredLauncherVersion();
		if (isGreaterThan(requiredVersion, VERSION)) {
			String message = resourceBundle
					.getString("msg.version.inconsistency")
					.replace("[%1]", requiredVersion)
					.replace("[%2]", VERSION);
			logger.fail(message);
		}
	}

	/**
	 * Pattern.quote is needed because split takes a regular expression, and an unquoted "." would
	 * match every character.
	 */
	static boolean isGreaterThan(String requiredVersion, String usedVersion) {
		return isGreaterThan(requiredVersion.split(Pattern.quote(".")),
				usedVersion.split(Pattern.quote(".")));
	}

	private static boolean isGreaterThan(String[] requiredVersion,
			String[] usedVersion) {
		for (int i = 0; i < requiredVersion.length; i++) {
			if (i >= usedVersion.length) {
				return true;
			}
			int greaterBy = Integer.parseInt(requiredVersion[i].trim())
					- Integer.parseInt(usedVersion[i].trim());
			if (greaterBy != 0) {
				return greaterBy > 0;
			}
		}
		return false; // When all fields are the same, it means the both
						// versions are the same. So it is not greater.
	}

	private String getJavaHome() {
		return System.getProperty("java.home");
	}

	/**
	 * Uses the launcher's own java.home, so the client runs on the same runtime. On Windows,
	 * javaw.exe is chosen, which runs without a console window.
	 */
	private String javaExecutable() {
		String javaExecutable;
		switch (platform) {
		case LINUX:
		case MAC:
			javaExecutable = getJavaHome() + "/bin/java";
			break;
		default:
			javaExecutable = getJavaHome() + "\\bin\\javaw.exe";
		}
		return quote() + javaExecutable + quote();
	}

	private void executeClient() {
		logger.log("Invoking the requested fusion_place client.");
		ProxyInfo proxyInfo = this.getProxyInfoForRequestServer();
		// The main class and the client's arguments, the proxy password among them, go to a file
		// that the java command reads: out of the process listing, and empty ones keep their
		// places.
		List<String> clientArguments = List.of(
				fpls.getMainClassName(),
				fpls.getRequestServerUrl(),
				fpls.getRequestServerUrlEditable(),
				maskNull(proxyInfo.getHostAndPort()),
				Boolean.toString(proxyInfo.getType() == Proxy.Type.SOCKS),
				maskNull(proxyAuthenticator.getProxyUserName()),
				new String(proxyAuthenticator.getProxyPassword()));
		// The builder drops empty strings, so each optional flag returns "" to leave itself out.
		// JVM options must come before the classpath and the argument file, because the file
		// starts with the main class and java treats everything after it as program arguments.
		List<String> command = this
				.createCommandBuilder()
				.arg(javaExecutable())
				.arg(debugClient())
				.arg(fileEncoding())
				.arg(debugNetworking())
				.arg(useSystemProxies())
				.arg(tlsClientProtocols())
				.arg(keyStore())
				.arg(preferIPv4Stack())
				.arg(httpAuthTunnelingDisabledSchemes())
				.arg(otherSystemProperties())
				.arg(xms()).arg(xmx())
				.arg(classPath(jarCacheDir, fpls.getJarNames()))
				.arg("@" + Util.argumentFile(clientArguments)).build();
		try {
			// The client's output goes where the launcher's goes, not to a pipe that no one reads.
			Process process = new ProcessBuilder(command).inheritIO().start();
			Thread.sleep(500);
			logger.log("Invoked the requested fusion_place client.");
			process.waitFor();
			// Only a positive exit value counts as failure; the command is printed to standard
			// error with the password masked.
			if (process.exitValue() > 0) {
				System.err.println(commandForLog(command, clientArguments));
				logger.fail(resourceBundle
						.getString("msg.failed.invoking.client"));
			}
		} catch (IOException e) {
			System.err.println(commandForLog(command, clientArguments));
			logger.fail(e,
					resourceBundle.getString("msg.failed.invoking.client"));
		} catch (InterruptedException e) {
			System.err.println(commandForLog(command, clientArguments));
			logger.fail(e,
					resourceBundle.getString("msg.failed.invoking.client"));
		}
	}

	/**
	 * Every occurrence of the password is replaced. An empty password is skipped because replacing
	 * "" would insert the mask between every character.
	 */
	private String commandForLog(List<String> command, List<String> clientArguments) {
		// Masks the proxy password so it does not reach the error output.
		String password = new String(proxyAuthenticator.getProxyPassword());
		String text = command + " " + clientArguments;
		return password.isEmpty() ? text : text.replace(password, "********");
	}

	private String fileEncoding() {
		return "-Dfile.encoding=" + API_ENCODING;
	}

	/**
	 * On Linux and Mac the whole command becomes one string for /bin/sh -c, so it needs its own
	 * quoting.
	 */
	private CommandBuilder createCommandBuilder() {
		switch (platform) {
		case LINUX:
		case MAC:
			return new LinuxCommandBuilder();
		default:
			return new CommandBuilder();
		}
	}

	/**
	 * On Windows, paths and values inside a single argument are wrapped in double quotes.
	 */
	private String quote() {
		switch (platform) {
		case LINUX:
		case MAC:
			// Arguments are quoted one by one by LinuxCommandBuilder.
			return "";
		default:
			return "\"";
		}
	}

	/**
	 * arg(String) skips empty strings, but arg(List) adds every entry as given; build returns a
	 * read-only view of the same list.
	 */
	static private class CommandBuilder {
		private List<String> args = new ArrayList<>();

		public CommandBuilder arg(String arg) {
			if (!arg.isEmpty()) {
				this.args.add(arg);
			}
			return this;
		}

		public List<String> build() {
			return Collections.unmodifiableList(this.args);
		}

		public CommandBuilder arg(List<String> args) {
			this.args.addAll(args);
			return this;
		}

	}

	/**
	 * Each argument is single-quoted and the results are joined by spaces, so the shell passes
	 * each one through as a single word.
	 */
	static private class LinuxCommandBuilder extends CommandBuilder {

		@Override
		public List<String> build() {
			return List.of(
					"/bin/sh",
					"-c",
					super.build().stream().map(LinuxCommandBuilder::shellQuote)
							.collect(Collectors.joining(" ")));
		}

		/**
		 * Each embedded quote closes the quoting, adds an escaped quote and reopens it: it's
		 * becomes 'it'\''s'.
		 */
		private static String shellQuote(String arg) {
			return "'" + arg.replace("'", "'\\''") + "'";
		}
	}

	private ProxyInfo getProxyInfoForRequestServer() {
		// The two base URLs are equal when the specification's request server URL is exactly this
		// url followed by the fixed path segment, so the main downloader's proxy applies.
		if (this.getRequestServerBaseUrl().equals(this.getFusionPlaceBaseUrl())) {
			// In a world without an intermediate request server.
			return this.getProxyInfo(this.mainDownloader);
		} else {
			try {
				// In a world where an intermediate request server is
				// in-between. We need to access the request server once.
				Downloader downloader = new Downloader(logger,
						getProxyAddress(), isProxySocks(), this.platform);
				Map<String, String> requestProperties = new HashMap<String, String>();
				requestProperties.put("Content-Type", "text/plain");
				requestProperties.put("Accept-Charset", API_ENCODING);
				InputStream in = downloader.download(
						new URL(this.getRequestServerBaseUrl() + "/"
								+ this.client + ".fpls"), requestProperties);
				// We don't actually do anything with the content received.
				// Just read until EOF, and close.
				Util.readBytes(in);
				return this.getProxyInfo(downloader);
			} catch (IOException e) {
				logger.log("Could not reach the request server via proxy : "
						+ this.getRequestServerBaseUrl());
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns null when the downloader found no proxy to use.
	 */
	private ProxyInfo getProxyInfo(Downloader downloader) {
		if (downloader.getValidProxy() == null) {
			return null;
		} else {
			return new ProxyInfo(downloader.getValidProxy());
		}
	}

	/**
	 * List.of rejects nulls, so absent values become "" and keep their place in the argument file.
	 */
	private static String maskNull(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}

	/**
	 * The child always gets false here, because the proxy it should use is passed explicitly in
	 * its arguments.
	 */
	private String useSystemProxies() {
		return "-Djava.net.useSystemProxies=false";
	}

	/**
	 * This value comes from the specification, while the launcher's own setting in
	 * setupCommunicationConfigurations comes from prefs.
	 */
	private String preferIPv4Stack() {
		String value = fpls.getPreferIPv4Stack();
		if (value == null) {
			return "";
		} else {
			return "-Djava.net.preferIPv4Stack=" + value;
		}
	}

	/**
	 * Unlike main, an empty prefs value still yields the flag with an empty value, because the
	 * result is not empty.
	 */
	private String tlsClientProtocols() {
		String value = prefs.getTLSProtocols();
		if (value == null) {
			return "";
		} else {
			return "-Djdk.tls.client.protocols=" + quote() + value + quote();
		}
	}

	private List<String> keyStore() {
		if (prefs.getUseWindowsKeyStore()) {
			return List.of(
					"-Djavax.net.ssl.trustStoreType=Windows-ROOT",
					"-Djavax.net.ssl.keyStoreType=Windows-MY");
		} else {
			return Collections.emptyList();
		}
	}

	private String httpAuthTunnelingDisabledSchemes() {
		return "-Djdk.http.auth.tunneling.disabledSchemes=";
	}

	private List<String> otherSystemProperties() {
		List<String> args = new ArrayList<>();
		for (Map.Entry<String, String> systemProperty : prefs
				.getSystemProperties().entrySet()) {
			// A null value becomes "-Dkey=". These are the same entries that main applies to the
			// launcher itself.
			args.add("-D" + systemProperty.getKey() + "=" + maskNull(systemProperty.getValue()));
		}
		return args;
	}

	/**
	 * A prefs value takes precedence over the specification, so prefs "256m" gives "-Xms256m";
	 * with neither set, the flag is left out.
	 */
	private String xms() {
		String xms = prefs.getInitialHeapSize();
		if (xms != null) {
			return "-Xms" + xms;
		}
		String value = fpls.getInitialHeapSize();
		if (value == null) {
			return "";
		} else {
			return "-Xms" + value;
		}
	}

	private String xmx() {
		String xmx = prefs.getMaxHeapSize();
		if (xmx != null) {
			return "-Xmx" + xmx;
		}
		String value = fpls.getMaxHeapSize();
		if (value == null) {
			// Without either setting, a 32-bit x86 JVM gets 276 MB; other JVMs get their own
			// default.
			if (isJava32bit()) {
				// Default max heap for a 32bit JVM.
				return "-Xmx276m";
			} else {
				return "";
			}
		} else {
			return "-Xmx" + value;
		}
	}

	private String debugNetworking() {
		return prefs.getDebugNetworking() ? "-Djavax.net.debug=all" : "";
	}

	/**
	 * Joins jarDir and each name with "/". On Windows, for a.jar and b.jar in D, this gives
	 * "D/a.jar";"D/b.jar" with each entry in double quotes. The result is returned as two
	 * arguments, the flag and the path list.
	 */
	private List<String> classPath(File jarDir, List<String> jarNames) {
		StringBuilder b = new StringBuilder();
		for (String jarName : jarNames) {
			if (b.length() > 0) {
				b.append(pathSeparator());
			}
			b.append(quote());
			b.append(jarDir.getAbsolutePath());
			b.append("/");
			b.append(jarName);
			b.append(quote());
		}
		return List.of("-classpath", b.toString());
	}

	private String pathSeparator() {
		switch (platform) {
		case LINUX:
		case MAC:
			return ":";
		default:
			return ";";
		}
	}

	/**
	 * Each jar is verified against a freshly downloaded signature. A cached jar that passes is
	 * kept, and its modification time is refreshed once it is over 10 days old, so the 100-day
	 * purge does not remove a jar still in use. A jar that fails is deleted and downloaded again.
	 */
	private void downloadJars() throws Exception {
		PublicKey publicKey = createPublicKey(getPublicKeyString());
		Map<String, String> requestProperties = new HashMap<String, String>();
		requestProperties.put("Content-Type", "application/java-archive");
		requestProperties.put("Accept-Encoding", "pack200-gzip,gzip");
		long now = System.currentTimeMillis();
		long tenDaysAgo = now - 10 * MILLISECONDS_IN_A_DAY;
		for (String jarName : fpls.getJarNames()) {
			try {
				File jarFile = new File(jarCacheDir, jarName);
				if (jarFile.exists()) {
					if (verifyJar(jarFile, publicKey)) {
						if (jarFile.lastModified() < tenDaysAgo) {
							jarFile.setLastModified(now);
						}
						continue; // Verified: same jar already exists in local
									// repository.
					} else {
						jarFile.delete(); // Expired or corrupted jar, delete
											// it.
					}
				}
				// The try-with-resources closes both streams, because the copy helper leaves them
				// open.
				try (InputStream is = download(createFusionPlaceUrl("/" + jarName),
						requestProperties);
						OutputStream os = new FileOutputStream(jarFile)) {
					Util.pipeLineWithoutClosing(is, os);
				}
				// A newly downloaded jar that still fails verification is reported by name.
				if (!verifyJar(jarFile, publicKey)) {
					logger.fail(resourceBundle.getString("msg.invalid.jar")
							.replace("[%1]", jarName));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * For "core.jar", the signature is fetched from "/core.jar.sig" under the server base URL on
	 * every call; Verifier checks the file contents against it with the given key.
	 */
	private boolean verifyJar(File jarFile, PublicKey publicKey)
			throws IOException {
		Map<String, String> requestProperties = new HashMap<String, String>();
		requestProperties.put("Content-Type", "application/octet-stream");
		byte[] signature = Util.readBytes(download(
				createFusionPlaceUrl("/" + jarFile.getName() + ".sig"),
				requestProperties));
		return new Verifier(publicKey, new FileInputStream(jarFile), signature)
				.verify();
	}

	/**
	 * Deletes every entry in the cache directory older than 100 days, whether or not it is a jar;
	 * list returns null when the directory cannot be read, and nothing is deleted then.
	 */
	private void purgeOldJarFiles() {
		long now = System.currentTimeMillis();
		long hundredDaysAgo = now - 100 * MILLISECONDS_IN_A_DAY;
		String[] jarNames = jarCacheDir.list();
		if (jarNames == null) {
			return;
		}
		for (String jarName : jarNames) {
			File jarFile = new File(jarCacheDir, jarName);
			if (jarFile.lastModified() < hundredDaysAgo) {
				jarFile.delete();
			}
		}
	}

	private FpLaunchSpecification getFusionPlaceLaunchSpecification() {
		try {
			Map<String, String> requestProperties = new HashMap<String, String>();
			requestProperties.put("Content-Type", "text/plain");
			requestProperties.put("Accept-Charset", API_ENCODING);
			// The specification lives at the server base URL plus "/", the client name and
			// ".fpls", and is decoded as UTF-8.
			URL fplsUrl = createFusionPlaceUrl("/" + client + ".fpls");
			InputStream is = download(fplsUrl, requestProperties);
			Reader reader = new InputStreamReader(is, API_ENCODING);
			return new FpLaunchSpecification(Util.read(reader));
		} catch (Exception e) {
			logger.fail(
					e,
					resourceBundle.getString("msg.failed.reading.fpls")
							.replace("[%1]", url).replace("[%2]", client));
			throw new RuntimeException("Should not come here.");
		}
	}

	private URL createFusionPlaceUrl(String restOfUrl)
			throws MalformedURLException {
		return new URL(this.getFusionPlaceBaseUrl() + restOfUrl);
	}

	private String getFusionPlaceBaseUrl() {
		return this.url + "/fusionplace/app";
	}

	private String getRequestServerBaseUrl() {
		return fpls.getRequestServerUrl() + "/app";
	}

	/**
	 * When a key repeats, only its first value is used; a missing key or an empty list gives
	 * defaultValue.
	 */
	private static String getSingleValue(Map<String, List<String>> values,
			String key, String defaultValue) {
		List<String> l = values.get(key);
		if (l == null) {
			return defaultValue;
		} else if (l.size() == 0) {
			return defaultValue;
		} else {
			return l.get(0);
		}
	}

	private InputStream download(URL url, Map<String, String> requestProperties)
			throws IOException {
		return this.mainDownloader.download(url, requestProperties);
	}

	private static File getCacheDir() {
		File dir = new File(System.getProperty("user.home"), CACHE_DIR_NAME);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * mkdir creates one level only, which is why getCacheDir creates the parent first.
	 */
	private static File getJarCacheDir() {
		File dir = new File(getCacheDir(), "jar");
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * On Windows, the ProgramFiles(x86) variable exists only on 64-bit systems; elsewhere the
	 * JVM's os.arch is checked. The result is only logged.
	 */
	private static boolean isOs64Bit() {
		if (System.getProperty("os.name").contains("Windows")) {
			return (System.getenv("ProgramFiles(x86)") != null);
		} else {
			return System.getProperty("os.arch").contains("64");
		}
	}

	private static boolean isJava32bit() {
		return "x86".equals(System.getProperty("os.arch"));
	}

	/**
	 * The address is split at the first colon, so "proxyhost:8080" gives host "proxyhost" and port
	 * 8080. A non-numeric port throws NumberFormatException, and an address with no colon is
	 * logged before abend is called.
	 */
	private static InetSocketAddress getProxyAddress() {
		String proxyAddressStr = prefs.getProxyAddrStr();
		if (proxyAddressStr == null) {
			return null;
		} else {
			int sepPos = proxyAddressStr.indexOf(':');
			if (sepPos < 0) {
				logger.log("Invalid proxy_addr. " + proxyAddressStr);
				logger.abend();
			}
			String host = proxyAddressStr.substring(0, sepPos);
			int port = Integer.parseInt(proxyAddressStr.substring(sepPos + 1));
			return new InetSocketAddress(host, port);
		}
	}

	private static boolean isProxySocks() {
		return prefs.getSocks();
	}

	/**
	 * Decodes Base64 text holding an X.509-encoded RSA public key; invalid Base64 throws
	 * IllegalArgumentException.
	 */
	private static PublicKey createPublicKey(String keyString)
			throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
		byte[] decodedKeyContent = Base64.getDecoder().decode(keyString);
		return KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(decodedKeyContent));
	}

	/**
	 * Used only when no key file exists in the cache directory.
	 */
	private final static String VENDOR_PUBLIC_KEY_STRING = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqZ6hOol+Z4arWI86eN1jm7LhLj2W5Zt9IwabyrAXmTeS1F3/ECRQ9RTJ9UPkNFuExlkWm7VyUn2XqcU/oQZEa49FxKUqJda7NFgQ+4TbuYvErh1ETiFr/nZl5qJuWn5j45af33llSgS3e50vu02L36gx0ob67ner1in5mx0Ds/qH9MJ87n1T1jto6LLAAhTcG+K+KuKjwkN3A7kZ/vc0WSPy9oOxeRIKU77i+A19L0cc4YrIFBg5AHc3j1vZaNH/140ffpBRHvK9hMY1M/7Mo1BAE4V5/nKgT/8FDmCT1/J1GWqoW5b+S2AlF7s8vXT5dEhAc7+57hqLz7w5O+uteQIDAQAB";

	/**
	 * A PEM file in the cache directory takes precedence; line breaks and the BEGIN and END
	 * markers are removed, which leaves the Base64 body for createPublicKey.
	 */
	private static String getPublicKeyString() throws IOException {
		File publicKeyFile = new File(getCacheDir(), "fusionplace.key.pub");
		if (publicKeyFile.exists()) {
			String keyContent = new String(Files.readAllBytes(
					Paths.get(publicKeyFile.getAbsolutePath())));
			return keyContent.replaceAll("[\\r\\n]", "")
					.replace("-----BEGIN PUBLIC KEY-----", "")
					.replace("-----END PUBLIC KEY-----", "");
		} else {
			return VENDOR_PUBLIC_KEY_STRING;
		}
	}

	/**
	 * When enabled, the client JVM waits at startup until a debugger attaches; address "localhost"
	 * and port 8000 give "address=localhost:8000".
	 */
	private String debugClient() {
		return (prefs.getDebugClient()) ? quote()
				+ "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address="
				+ prefs.getDebugClientAddress() + ":" + prefs.getDebugClientPort()
				+ quote() : "";
	}
}
