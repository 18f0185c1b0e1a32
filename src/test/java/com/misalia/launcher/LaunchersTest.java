/*
 * Each test starts a launcher through Launch with one kind of argument: an fplp file, a boot link,
 * a callback link, an open link, or nothing. It then checks the exit code and what the client
 * recorded, what was shown, or, for the callback, what a local socket received. The older launcher
 * gets an explicit "linux" platform argument where it launches a client.
 */
package com.misalia.launcher;

import static com.misalia.launcher.Launch.MAIN;
import static com.misalia.launcher.Launch.OLD;
import static com.misalia.launcher.Launch.encode;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misalia.launcher.caption.Captions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * What each launcher does with each kind of argument, each through the launcher's own start.
 */
class LaunchersTest {

	@Test
	void fplpFileLaunchesClient() throws Exception {
		try (Launch launch = new Launch()) {
			launch.serveClient();
			// The key file as saved with Windows line breaks.
			Path key = launch.home.resolve(".fusionplace/fusionplace.key.pub");
			// The key file gets CRLF line breaks, and the launch must still verify the jars with
			// it.
			Files.writeString(key, Files.readString(key).replace("\n", "\r\n"));
			assertEquals(0, launch.run(MAIN, launch.fplp()));
			// The first two arguments match the spec's request-server-url and editable lines. The
			// empty ones sit where the proxy test records the proxy address, user and password.
			assertEquals("launched\narg: " + launch.url() + "/fusionplace\narg: false\narg: 0\narg: \narg: false\narg: \narg: \n"
					+ "fp.language: null\n", launch.record());
			assertTrue(Files.exists(launch.cache.resolve("demo-client.jar")));
		}
	}

	@Test
	void bootLinkPassesHeapAndLanguageToClient() throws Exception {
		try (Launch launch = new Launch()) {
			launch.serveClient("max-heap-size=128m", "language=en");
			// The link's mx=256m wins over the spec's 128m and lng=ja over the spec's en; the url
			// ends in '/', yet the client still gets a single-slash URL.
			String link = "fusionplace://boot?url=" + encode(launch.url() + "/") + "&scope=demo&ms=64m&mx=256m&lng=ja";
			assertEquals(0, launch.run(MAIN, link));
			assertEquals("launched\narg: " + launch.url() + "/fusionplace\narg: false\narg: 0\narg: \narg: false\narg: \narg: \n"
					+ "jvm: -Xms64m\njvm: -Xmx256m\nfp.language: ja\n", launch.record());
		}
	}

	@Test
	void callbackLinkIsHandedToRunningClient() throws Exception {
		try (Launch launch = new Launch();
				ServerSocket client = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The spec names the socket's port, so the launcher's first try reaches it, and answer
			// replies OK.
			launch.serveClient("oauth-local-server-port=" + client.getLocalPort());
			String link = "fusionplace://callback?state=s1&code=c1&url=" + encode(launch.url()) + "&scope=demo";
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> answer(client, "OK"));
			assertEquals(0, launch.run(MAIN, link));
			assertEquals(link, received.get(10, TimeUnit.SECONDS));
		}
	}

	/**
	 * Accepts one connection, reads one line, sends the reply and gives back the line read; a
	 * failure is rethrown unchecked because the method runs inside supplyAsync.
	 */
	static String answer(ServerSocket server, String reply) {
		try (Socket socket = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			String line = in.readLine();
			out.println(reply);
			return line;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void excelLinkKeepsLogWindowOpenAfterItsFailure() throws Exception {
		try (Launch launch = new Launch()) {
			// start is used instead of run because the process must keep running; shown.txt is
			// polled for up to 30 seconds, and the test fails early if the process ends first.
			Process process = launch.start(MAIN, "excellink://open?url=" + encode(launch.url()) + "&file=book.xlsx");
			try {
				long end = System.currentTimeMillis() + 30_000;
				while (!launch.shown().contains("window: Processing Excel-Link File Open...")) {
					assertTrue(System.currentTimeMillis() < end && process.isAlive(), launch.shown() + launch.log());
					Thread.sleep(200);
				}
				assertTrue(launch.log().contains(Captions.getMessage(Captions.MSG_FAILED_EXECUTING_EXCEL_LINK_COMMAND)));
				Thread.sleep(500);
				// Half a second after the failure is logged the process must still be alive;
				// finally kills it whatever the outcome.
				assertTrue(process.isAlive(), "the log window must wait for the user");
			} finally {
				process.destroyForcibly();
			}
		}
	}

	@Test
	void noArgumentShowsInformation() throws Exception {
		try (Launch launch = new Launch()) {
			// With no argument the launcher exits with 0 and shows exactly one information dialog.
			assertEquals(0, launch.run(MAIN));
			assertEquals("dialog: " + Captions.getMessage(Captions.MSG_CLIENT_UNSPECIFIED) + "\n", launch.shown());
		}
	}

	@Test
	void olderLauncherLaunchesClientOrInforms() throws Exception {
		try (Launch launch = new Launch()) {
			launch.serveClient();
			// The older launcher's record has no "0" argument; its second run, without arguments,
			// shows its own information text.
			assertEquals(0, launch.run(OLD, launch.fplp(), "linux"));
			assertEquals("launched\narg: " + launch.url() + "/fusionplace\narg: false\narg: \narg: false\narg: \narg: \n"
					+ "fp.language: null\n", launch.record());
			assertEquals(0, launch.run(OLD));
			assertTrue(launch.shown().contains("starts by double-clicking a file with .fplp extension"), launch.shown());
		}
	}
}
