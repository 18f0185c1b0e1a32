/*
 * Builds one test's world. It makes a temporary home holding a fresh RSA public key as PEM text,
 * and starts an HTTP server on a free loopback port that serves byte arrays from files by request
 * path. It also has helpers that write the fplp and preferences files. Tests fill files through
 * serveClient and serveJar, then start a launcher with run, runListing or start; everything the
 * child prints goes to shown.txt. shown, log, errors and record read the files a run left and give
 * "" for a file that is absent. close stops only the server; the temporary home stays on disk.
 */
package com.misalia.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: a temporary home with a fresh key pair, a server on 127.0.0.1 that serves {@link #files}
 * (and, when {@link #proxyAuthorization} is set, asks for it as a proxy does), and a launcher started
 * in a child JVM from the home folder through {@link DialogCloser}.
 */
final class Launch implements AutoCloseable {
	/**
	 * Class names handed to DialogCloser as its first argument; the child invokes that class's
	 * main with the remaining arguments.
	 */
	static final String MAIN = "com.misalia.launcher.Main";
	static final String OLD = "com.misalia.launcher.FpLauncher";
	/**
	 * Request path prefix for the served spec and jars; the trailing '/' lets dir + name form a
	 * path directly.
	 */
	static final String APP = "/fusionplace/app/";

	/**
	 * Field initializers run before the constructor body, so home exists before the key is
	 * written; creating cache also creates the .fusionplace folder that the key file goes into.
	 */
	final Path home = Files.createTempDirectory("launcher-home");
	final Path cache = Files.createDirectories(home.resolve(".fusionplace/jar"));
	/**
	 * Server threads read this map while the test thread writes it, hence the concurrent map; keys
	 * are request paths such as APP + "demo.fpls".
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * The server thread reads this field on each request; null switches the proxy check off.
	 */
	volatile String proxyAuthorization;
	/**
	 * Port 0 lets the system pick a free port, which url() reports.
	 */
	private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
	private final KeyPair keys;

	Launch() throws IOException, GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		// The public key's encoded bytes become base64 in 64-character lines joined by '\n',
		// wrapped in PEM header and footer lines.
		String key = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(keys.getPublic().getEncoded());
		Files.writeString(home.resolve(".fusionplace/fusionplace.key.pub"),
				"-----BEGIN PUBLIC KEY-----\n" + key + "\n-----END PUBLIC KEY-----\n");
		server.createContext("/", this::serve);
		server.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		// The field is read once per request, so a test that changes it midway gets one consistent
		// answer. A wrong credential gets 407 before the path is looked up, even for a path that
		// does not exist.
		String expected = proxyAuthorization;
		byte[] body = files.get(exchange.getRequestURI().getPath());
		if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
			exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test proxy\"");
			// A length of -1 sends no body; every branch reaches close() below, which ends the
			// exchange.
			exchange.sendResponseHeaders(407, -1);
		} else if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static String encode(String value) {
		return URLEncoder.encode(value, UTF_8);
	}

	/**
	 * Serves demo.fpls (the given lines first, so that they win over the defaults after them) and the
	 * client stand-in's jar with its signature as a .sig file and in sign-files.zip.
	 */
	void serveClient(String... specLines) throws IOException, GeneralSecurityException {
		// The given lines come first, so serveClient("main-class=NoSuchClient") puts that line
		// ahead of the default main-class line.
		List<String> spec = new ArrayList<>(List.of(specLines));
		spec.addAll(List.of("main-class=DemoClient", "jar=demo-client.jar",
				"request-server-url=" + url() + "/fusionplace", "request_server_url_editable=false"));
		files.put(APP + "demo.fpls", String.join("\n", spec).getBytes(UTF_8));
		serveJar(APP, "demo-client.jar", clientJar());
	}

	void serveJar(String dir, String name, byte[] jar) throws IOException, GeneralSecurityException {
		// The jar is signed with the private half of the key pair whose public half is in the
		// home. Replacing the jar bytes after this call leaves a signature that no longer matches.
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(jar);
		byte[] sig = signature.sign();
		files.put(dir + name, jar);
		files.put(dir + name + ".sig", sig);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// The zip is rebuilt from every .sig file served under dir so far, so serveClient
			// followed by serveJar(APP, "extra.jar", ...) yields both signatures in it; entry
			// names are relative to dir, and the zip itself never ends in .sig.
			for (String path : files.keySet()) {
				if (path.startsWith(dir) && path.endsWith(".sig")) {
					out.putNextEntry(new ZipEntry(path.substring(dir.length())));
					out.write(files.get(path));
				}
			}
		}
		files.put(dir + "sign-files.zip", zip.toByteArray());
	}

	static byte[] clientJar() throws IOException {
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(new ZipEntry("DemoClient.class"));
			// The path is relative to the working directory, so tests must run from the project
			// root after the test classes are compiled.
			out.write(Files.readAllBytes(Paths.get("target/test-classes/DemoClient.class")));
		}
		return jar.toByteArray();
	}

	String fplp(String... lines) throws IOException {
		Path fplp = home.resolve("demo.fplp");
		// The default lines name this server and the client "demo", which match the demo.fpls that
		// serveClient serves; each call overwrites the same file.
		Files.write(fplp, lines.length > 0 ? List.of(lines) : List.of("url=" + url(), "client=demo"));
		return fplp.toString();
	}

	void prefs(String... lines) throws IOException {
		Files.write(home.resolve(".fusionplace/fusionplace-runtime-environment.properties"), List.of(lines));
	}

	Process start(String mainClass, String... args) throws IOException {
		// The child uses this JVM's java, with user.home set to the temporary home and the locale
		// fixed to English (US), so that its files land in the home and its messages equal those
		// the test builds with Captions.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-Duser.language=en", "-Duser.country=US", "-cp",
				Paths.get("target/classes").toAbsolutePath() + File.pathSeparator
						+ Paths.get("target/test-classes").toAbsolutePath(),
				DialogCloser.class.getName(), mainClass));
		command.addAll(List.of(args));
		// Standard error is merged into shown.txt, and the working directory is the home, so
		// relative paths in the child resolve there.
		return new ProcessBuilder(command).directory(home.toFile())
				.redirectOutput(home.resolve("shown.txt").toFile()).redirectErrorStream(true).start();
	}

	/**
	 * Runs the launcher to its end and gives its exit code.
	 */
	int run(String mainClass, String... args) throws IOException, InterruptedException {
		Process process = start(mainClass, args);
		// A launcher still running after 60 seconds is killed, and the test fails with what it
		// showed and logged.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("the launcher did not end: " + shown() + log());
		}
		return process.exitValue();
	}

	/**
	 * Runs the launcher to its end and gives the command lines that a process listing showed of the
	 * processes that it started.
	 */
	String runListing(String mainClass, String... args) throws IOException, InterruptedException {
		Process process = start(mainClass, args);
		StringBuilder listing = new StringBuilder();
		long end = System.currentTimeMillis() + 60_000;
		// The descendants are polled every 5 ms, so a long-lived process is listed many times, and
		// one that starts and ends between polls can be missed; an entry without a command line is
		// skipped.
		while (!process.waitFor(5, TimeUnit.MILLISECONDS)) {
			if (System.currentTimeMillis() > end) {
				process.destroyForcibly();
				throw new AssertionError("the launcher did not end: " + shown() + log());
			}
			process.descendants().forEach(p -> p.info().commandLine().ifPresent(line -> listing.append(line).append('\n')));
		}
		return listing.toString();
	}

	/**
	 * What the person at the screen saw: dialogs and windows.
	 */
	String shown() throws IOException {
		return read(home.resolve("shown.txt"));
	}

	String log() throws IOException {
		// The file name carries today's date as LocalDate.toString gives it, so a run that crosses
		// midnight writes a file this method does not read.
		return read(home.resolve(".fusionplace/fusionplace-sysout.launcher." + java.time.LocalDate.now() + ".log"));
	}

	String errors() throws IOException {
		return read(home.resolve(".fusionplace/fusionplace-syserr.launcher." + java.time.LocalDate.now() + ".log"));
	}

	/**
	 * What the client stand-in recorded.
	 */
	String record() throws IOException {
		return read(home.resolve("client-record.txt"));
	}

	private static String read(Path file) throws IOException {
		// An absent file reads as "", so record() equal to "" means the client never wrote
		// anything.
		return Files.exists(file) ? Files.readString(file) : "";
	}

	@Override
	public void close() {
		// stop(0) does not wait for open exchanges; the temporary home is left as it is.
		server.stop(0);
	}
}
