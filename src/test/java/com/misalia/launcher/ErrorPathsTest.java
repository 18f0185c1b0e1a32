/*
 * Each test runs a launcher to its end in a child JVM through Launch and checks two things: exit
 * code 8, which Main returns after a failed step, and what the person at the screen saw or what
 * the log holds. The parameterized test pairs each bad link with the key its message must name.
 * The other tests write bad fplp files, pass an unknown argument, stop the server before the
 * launch, or have a loopback socket refuse the callback link.
 */
package com.misalia.launcher;

import static com.misalia.launcher.Launch.MAIN;
import static com.misalia.launcher.Launch.OLD;
import static com.misalia.launcher.Launch.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misalia.launcher.caption.Captions;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/**
 * Arguments, files and servers that a launch cannot go on with: each ends in its caption's message
 * and the fatal exit code.
 */
class ErrorPathsTest {

	/**
	 * Each row holds a link and the key that its message must name: url or scope left out, ms, mx
	 * or lng given a value the launcher refuses, a callback without state, or an open link without
	 * file.
	 */
	@ParameterizedTest
	@CsvSource({ "fusionplace://boot?scope=demo, url", "fusionplace://boot?url=x, scope",
			"fusionplace://boot?url=x&scope=demo&ms=512, ms", "fusionplace://boot?url=x&scope=demo&mx=1GB, mx",
			"fusionplace://boot?url=x&scope=demo&lng=EN, lng", "fusionplace://callback?url=x&scope=demo, state",
			"excellink://open?url=x, file" })
	void missingOrInvalidLinkParameter(String link, String key) throws Exception {
		try (Launch launch = new Launch()) {
			assertEquals(8, launch.run(MAIN, link));
			// The output is compared whole, so exactly one dialog may appear and no window may
			// open before the failure.
			assertEquals("dialog: " + Captions.getMessage(Captions.MSG_INVALID_URL_PARAMETER, key, link) + "\n",
					launch.shown());
		}
	}

	@Test
	void stateAndCodeAreMaskedInLogLinesAndDialog() throws Exception {
		try (Launch launch = new Launch()) {
			// The link has no scope, so it fails; state and code must show as six asterisks in the
			// dialog and in the ERROR log line, and neither secret value may appear anywhere that
			// was shown.
			assertEquals(8, launch.run(MAIN, "fusionplace://callback?state=SECRET1&code=SECRET2&url=x"));
			assertTrue(launch.shown().contains("callback?state=******&code=******&url=x"), launch.shown());
			assertFalse(launch.shown().contains("SECRET"));
			assertTrue(launch.log().contains("ERROR\t'scope' entry not found in fusionplace Url:\nfusionplace://callback?state=******&code=******&url=x"), launch.log());
		}
	}

	@Test
	void badFplpFilesAndUnknownArgument() throws Exception {
		try (Launch launch = new Launch()) {
			// The file holds only a url line, so the client entry is missing and the message names
			// "client" and the file path.
			String fplp = launch.fplp("url=" + launch.url());
			assertEquals(8, launch.run(MAIN, fplp));
			assertTrue(launch.shown().contains(Captions.getMessage(Captions.MSG_INVALID_FPLP, "client", fplp)));

			String missing = launch.home.resolve("missing.fplp").toString();
			assertEquals(8, launch.run(MAIN, missing));
			assertTrue(launch.shown().contains(Captions.getMessage(Captions.MSG_FAILED_READING_FPLP, missing)));

			assertEquals(8, launch.run(MAIN, "https://example.invalid/page"));
			assertTrue(launch.shown().contains(Captions.getMessage(Captions.MSG_INVALID_CLIENT, "https://example.invalid/page")));

			// The older launcher runs with an explicit platform, and its text is checked as a
			// literal; the path is home/demo.fplp because fplp() always writes there.
			assertEquals(8, launch.run(OLD, launch.fplp("client=demo"), "linux"));
			assertTrue(launch.shown().contains("'url' entry not found in:\n" + launch.home.resolve("demo.fplp")));
		}
	}

	@Test
	void unreachableServer() throws Exception {
		try (Launch launch = new Launch()) {
			// The URL is read before close, so that the expected message can still name the server
			// that no longer answers.
			String url = launch.url();
			launch.close();
			assertEquals(8, launch.run(MAIN, launch.fplp()));
			assertTrue(launch.shown().contains(Captions.getMessage(Captions.MSG_FAILED_READING_FPLS, url, "demo")));
		}
	}

	@Test
	void callbackTriesNextPortsUntilClientAcceptsOrGivesUp() throws Exception {
		// The port that answers NG is the first of the five (nothing listens on the others), then
		// the last.
		for (int offset : new int[] { 0, 4 }) {
			try (Launch launch = new Launch();
					ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				// Example: if the refusing socket gets port 50000 and the offset is 4, the spec
				// names 49996, and the refusing port is reached as 49996 + 4.
				int port = refusing.getLocalPort() - offset;
				launch.serveClient("oauth-local-server-port=" + port);
				String link = "fusionplace://callback?state=s&code=c&url=" + encode(launch.url()) + "&scope=demo";
				// answer accepts one connection, reads one line and replies NG; the future yields
				// that line, which must be the whole link.
				CompletableFuture<String> refused = CompletableFuture.supplyAsync(() -> LaunchersTest.answer(refusing, "NG"));
				assertEquals(8, launch.run(MAIN, link), "NG on port " + offset + " of 0-4");
				assertEquals(link, refused.get(10, TimeUnit.SECONDS));
				// In both cases the log must show a try on the fifth port, so an NG on the first
				// port does not end the tries.
				assertTrue(launch.log().contains("Connect to " + (port + 4)), launch.log());
				assertTrue(launch.shown().contains(Captions.getMessage(Captions.MSG_FAILED_CONNECTING_CLIENT)));
			}
		}
	}
}
