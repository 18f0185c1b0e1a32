package com.misalia.launcher.command;

import com.misalia.launcher.config.FpLaunchSpecification;
import com.misalia.launcher.config.FpLauncherPrefs;
import com.misalia.launcher.platform.Platform;
import com.misalia.launcher.proxy.ProxyAuthenticator;
import com.misalia.launcher.proxy.ProxyInfo;
import com.misalia.launcher.util.Util;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds and runs the client JVM command from the launch specification, the URL options, launcher
 * preferences and proxy settings; any failure ends in a RuntimeException after the command is
 * printed with the password masked.
 */
public class ClientExecutor {

	private final FpLaunchSpecification fpls;

	private final Map<String, String> criticalOptions;

	private final ProxyAuthenticator proxyAuthenticator;

	private final ProxyInfo proxyInfo;

	public ClientExecutor(FpLaunchSpecification fpls, Map<String, String> criticalOptions,
			ProxyAuthenticator proxyAuthenticator, ProxyInfo proxyInfo) {
		this.fpls = fpls;
		this.criticalOptions = criticalOptions;
		this.proxyAuthenticator = proxyAuthenticator;
		this.proxyInfo = proxyInfo;
	}

	public void execute() {
		// The main class and the client's arguments, the proxy password among them, go to a file
		// that the java command reads, out of the process listing.
		final List<String> clientArguments = List.of(fpls.getMainClassName(), getUrl(),
				fpls.getRequestServerUrlEditable(), Integer.toString(fpls.getOauthLocalServerPort()),
				Util.maskNull(proxyInfo.getHostAndPort()), Boolean.toString(proxyInfo.getType() == Proxy.Type.SOCKS),
				Util.maskNull(proxyAuthenticator.getProxyUserName()),
				new String(proxyAuthenticator.getProxyPassword()));
		final List<String> command = getCommand(clientArguments);
		int exitValue = 0;
		try {
			final ProcessBuilder pb = new ProcessBuilder(command);
			// The client's output goes where the launcher's goes; a pipe that no one reads would
			// fill up and stop the client.
			pb.inheritIO();
			final Process process = pb.start();
			// The sleep only delays waitFor; the exit value is read after the process has ended
			// either way.
			Thread.sleep(500);
			process.waitFor();
			exitValue = process.exitValue();
			// Only a positive exit value counts as failure; zero and negative values return
			// normally.
			if (exitValue > 0) {
				System.err.println(commandForLog(command, clientArguments));
				throw new RuntimeException();
			}
		} catch (IOException | InterruptedException e) {
			System.err.println(commandForLog(command, clientArguments));
			throw new RuntimeException();
		}
	}

	// The proxy password is one of the client's arguments; keep it out of the error output.
	private String commandForLog(List<String> command, List<String> clientArguments) {
		final String text = command + " " + clientArguments;
		final String password = new String(proxyAuthenticator.getProxyPassword());
		// An empty password is left alone because replacing "" would insert the mask between
		// every character.
		return password.isEmpty() ? text
				: text.replace(password, "********");
	}

	private List<String> getCommand(List<String> clientArguments) {
		// Order matters: JVM options come before the classpath and main class, and everything
		// after the main class reaches the client as positional arguments, so insertion or
		// reordering shifts what the client reads. Empty strings are dropped by the builder, so
		// optional options vanish instead of leaving blank arguments; the argument file keeps
		// the client's empty arguments in their places.
		return getCommandBuilder().arg(javaCommand()).arg(debugClient()).arg(allowNonCaAnchor()).arg(fileEncoding())
				.arg(debugNetworking()).arg(useSystemProxies()).arg(tlsClientProtocols()).arg(keyStore())
				.arg(preferIPv4Stack()).arg(httpAuthTunnelingDisabledSchemes()).arg(otherSystemProperties())
				.arg(language()).arg(xms()).arg(xmx()).arg(classPath(fpls.getJarNames()))
				.arg(shellArg("@" + Util.argumentFile(clientArguments))).build();
	}

	private static boolean runsThroughShell() {
		switch (Platform.get()) {
		case Linux:
		case Mac:
			return true;
		default:
			return false;
		}
	}

	// Quotes a single argument for /bin/sh so that it is passed on literally.
	private static String shellArg(String value) {
		// Outside Linux and Mac each list element reaches the process as its own argument, so
		// quoting would be passed on literally. Null and empty values come back unchanged so the
		// builder can drop empties.
		if (value == null || value.isEmpty() || !runsThroughShell()) {
			return value;
		}
		// Example: it's becomes 'it'\''s': close the quote, an escaped quote, then reopen.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private String getUrl() {
		// A missing "url" option makes the decoding throw, which is reported as an invalid URL. A
		// link carries the url URL-encoded, as the handlers read it.
		String url = criticalOptions.get("url");
		try {
			url = URLDecoder.decode(url, StandardCharsets.UTF_8);
			final URL u = new URL(url);
			final String p = u.getPath();
			// If path is empty, assume request server URL.
			if (p.isEmpty() || p.equals("/")) {
				return fpls.getRequestServerUrl();
			} else {
				return url;
			}
		} catch (final Exception e) {
			throw new RuntimeException("Invalid URL: " + url, e);
		}
	}

	private CommandBuilder getCommandBuilder() {
		// On Linux and Mac the whole command is run through /bin/sh.
		switch (Platform.get()) {
		case Linux:
		case Mac:
			return new LinuxCommandBuilder();
		default:
			return new CommandBuilder();
		}
	}

	private String javaCommand() {
		final StringBuilder javaCommand = new StringBuilder(System.getProperty("java.home"));
		switch (Platform.get()) {
		case Linux:
		case Mac:
			javaCommand.append("/bin/java");
			break;
		default:
			javaCommand.append("\\bin\\javaw.exe");
		}
		// The path under java.home may contain spaces, so it is quoted for the platform.
		return Platform.withQuote(javaCommand.toString());
	}

	/**
	 * Joins every jar under the jar cache directory. Under the shell the whole path list is quoted
	 * once; elsewhere each entry carries its own quotes. A null jar list throws here.
	 */
	private List<String> classPath(List<String> jarNames) {
		final boolean shell = runsThroughShell();
		final StringBuilder b = new StringBuilder();
		for (final String jarName : jarNames) {
			if (b.length() > 0) {
				b.append(Platform.pathSeparator());
			}
			if (!shell) {
				b.append(Platform.quote());
			}
			b.append(Platform.getJarCacheDir().getAbsolutePath());
			b.append("/");
			b.append(jarName);
			if (!shell) {
				b.append(Platform.quote());
			}
		}

		return List.of("-classpath", shell ? shellArg(b.toString()) : b.toString());
	}

	private String debugClient() {
		if (!FpLauncherPrefs.getInstance().getDebugClient()) {
			return "";
		}
		// suspend=y makes the client wait for a debugger before starting.
		return Platform.withQuote("-agentlib:jdwp=transport=dt_socket,"
				+ "server=y,suspend=y," + "address=" + FpLauncherPrefs.getInstance().getDebugClientAddress() + ":"
				+ FpLauncherPrefs.getInstance().getDebugClientPort());
	}

	private String useSystemProxies() {
		return "-Djava.net.useSystemProxies=false";
	}

	private String tlsClientProtocols() {
		final String value = FpLauncherPrefs.getInstance().getTLSProtocols();
		if (value == null) {
			return "";
		} else {
			return "-Djdk.tls.client.protocols=" + Platform.withQuote(value);
		}
	}

	private List<String> keyStore() {
		if (FpLauncherPrefs.getInstance().getUseWindowsKeyStore()) {
			return List.of("-Djavax.net.ssl.trustStoreType=Windows-ROOT", "-Djavax.net.ssl.keyStoreType=Windows-MY");
		} else {
			return Collections.emptyList();
		}
	}

	private String httpAuthTunnelingDisabledSchemes() {
		// An empty value clears the list of disabled schemes, which leaves every scheme allowed
		// for proxy tunnelling.
		return "-Djdk.http.auth.tunneling.disabledSchemes=";
	}

	private String fileEncoding() {
		return "-Dfile.encoding=UTF-8";
	}

	private String debugNetworking() {
		return FpLauncherPrefs.getInstance().getDebugNetworking() ? "-Djavax.net.debug=all" : "";
	}

	private String preferIPv4Stack() {
		final String value = fpls.getPreferIPv4Stack();
		if (value == null) {
			return "";
		} else {
			return shellArg("-Djava.net.preferIPv4Stack=" + value);
		}
	}

	private String xms() {
		// Prioritize "ms" argument in the launch URL over launcher preferences.
		if (criticalOptions.containsKey("ms")) {
			return shellArg("-Xms" + criticalOptions.get("ms"));
		}
		final String xms = FpLauncherPrefs.getInstance().getInitialHeapSize();
		if (xms != null) {
			return "-Xms" + xms;
		}
		final String value = fpls.getInitialHeapSize();
		if (value == null) {
			return "";
		} else {
			return shellArg("-Xms" + value);
		}
	}

	private String xmx() {
		// Prioritize "mx" argument in the launch URL over launcher preferences.
		if (criticalOptions.containsKey("mx")) {
			return shellArg("-Xmx" + criticalOptions.get("mx"));
		}
		final String xmx = FpLauncherPrefs.getInstance().getMaxHeapSize();
		if (xmx != null) {
			return "-Xmx" + xmx;
		}
		final String value = fpls.getMaxHeapSize();
		if (value == null) {
			// With no max heap given anywhere, a 32-bit JVM gets a fixed cap; a 64-bit one gets
			// the JVM default.
			if (Platform.isJava32bit()) {
				return "-Xmx276m";
			} else {
				return "";
			}
		} else {
			return shellArg("-Xmx" + value);
		}
	}

	private List<String> otherSystemProperties() {
		final List<String> args = new ArrayList<>();
		for (final Map.Entry<String, String> systemProperty : FpLauncherPrefs.getInstance().getSystemProperties()
				.entrySet()) {
			// Keys and values come straight from preferences and are not shell-quoted; a null
			// value becomes whatever Util.maskNull yields.
			args.add("-D" + systemProperty.getKey() + "=" + Util.maskNull(systemProperty.getValue()));
		}
		return args;
	}

	private String language() {
		// Prioritize "lng" argument in the launch URL over the launch specification's language.
		if (!criticalOptions.containsKey("lng")) {
			final String value = fpls.getLanguage();
			return value == null ? "" : shellArg("-Dfp.language=" + value);
		}
		return shellArg("-Dfp.language=" + criticalOptions.get("lng"));
	}

	private String allowNonCaAnchor() {
		final String allowNonCaAnchor = System.getProperty("jdk.security.allowNonCaAnchor");
		// Passes the flag on only when this launcher itself runs with it set to true, ignoring
		// case.
		if (allowNonCaAnchor != null && !allowNonCaAnchor.isEmpty() && allowNonCaAnchor.equalsIgnoreCase("true")) {
			return "-Djdk.security.allowNonCaAnchor=true";
		} else {
			return "";
		}
	}

}
