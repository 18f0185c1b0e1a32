/*
 * Each test shapes the served spec, the jars, the jar cache or the preferences file, runs a
 * launcher to its end, and checks the exit code. It then checks what the client recorded, what the
 * cache holds, or what the log, error log or dialog shows. An empty record means the client never
 * started. Some tests run both launchers against one setup, or loop over fresh setups.
 */
package com.misalia.launcher;

import static com.misalia.launcher.Launch.APP;
import static com.misalia.launcher.Launch.MAIN;
import static com.misalia.launcher.Launch.OLD;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misalia.launcher.caption.Captions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The rules behind every launch of the current launcher: jar cache, signatures, servers, version
 * check, the client's command and the proxy.
 */
class LaunchRulesTest {

	@Test
	void jarCacheIsVerifiedAgainTouchedAndPurged() throws Exception {
		try (Launch launch = new Launch()) {
			launch.serveClient("jar=extra.jar");
			launch.serveJar(APP, "extra.jar", "extra".getBytes(UTF_8));
			// The cached client jar differs from the served one, extra.jar matches its served
			// bytes but is 20 days old, and stale.jar is 101 days old and is not named in the
			// spec.
			Path client = Files.write(launch.cache.resolve("demo-client.jar"), "changed".getBytes(UTF_8));
			Path extra = Files.write(launch.cache.resolve("extra.jar"), "extra".getBytes(UTF_8));
			Path stale = Files.write(launch.cache.resolve("stale.jar"), "stale".getBytes(UTF_8));
			Instant now = Instant.now();
			Files.setLastModifiedTime(extra, FileTime.from(now.minus(20, ChronoUnit.DAYS)));
			Files.setLastModifiedTime(stale, FileTime.from(now.minus(101, ChronoUnit.DAYS)));

			// After the run the client jar holds the served bytes again, extra.jar was touched
			// within the last day, and stale.jar is gone. So the purge age lies somewhere between
			// 20 and 101 days, and cached bytes are checked, not taken on trust by name.
			assertEquals(0, launch.run(MAIN, launch.fplp()));
			assertArrayEquals(launch.files.get(APP + "demo-client.jar"), Files.readAllBytes(client));
			assertTrue(Files.getLastModifiedTime(extra).toInstant().isAfter(now.minus(1, ChronoUnit.DAYS)));
			assertFalse(Files.exists(stale));
		}
	}

	@Test
	void jarThatFailsVerificationIsRefused() throws Exception {
		try (Launch launch = new Launch()) {
			launch.serveClient();
			// The jar changes after serveClient signed it, so its signature no longer matches, and
			// the empty record shows the client never ran.
			launch.files.put(APP + "demo-client.jar", "changed after signing".getBytes(UTF_8));
			assertEquals(8, launch.run(MAIN, launch.fplp()));
			assertTrue(launch.log().contains(Captions.getMessage(Captions.MSG_INVALID_JAR, "demo-client.jar")));
			assertEquals("", launch.record());
		}
	}

	@Test
	void jarNameLeavingCacheIsRefused() throws Exception {
		try (Launch launch = new Launch()) {
			// Served at /fusionplace/evil.jar with a valid signature, the jar is still refused by
			// its name, and nothing is written one level above the cache.
			launch.serveClient("jar=../evil.jar");
			launch.serveJar("/fusionplace/", "evil.jar", Launch.clientJar());
			assertEquals(8, launch.run(MAIN, launch.fplp()));
			assertTrue(launch.log().contains(Captions.getMessage(Captions.MSG_INVALID_JAR, "../evil.jar")));
			assertFalse(Files.exists(launch.home.resolve(".fusionplace/evil.jar")));
		}
	}

	@Test
	void signaturesComeFromZipOrFromSingleFiles() throws Exception {
		// Each pass removes one of the two signature sources; the launch must succeed with the
		// other alone.
		for (String left : new String[] { "demo-client.jar.sig", "sign-files.zip" }) {
			try (Launch launch = new Launch()) {
				launch.serveClient();
				launch.files.remove(APP + left);
				assertEquals(0, launch.run(MAIN, launch.fplp()), left + " left out: " + launch.log());
				assertTrue(launch.record().startsWith("launched"));
			}
		}
	}

	@Test
	void jarsComeFromDownloadServerUrl() throws Exception {
		try (Launch launch = new Launch()) {
			launch.serveClient("download-server-url=" + launch.url() + "/downloads");
			// Every jar, signature and zip is removed from the default paths, so the jars can come
			// only from the download URL's app folder.
			launch.files.keySet().removeIf(path -> path.contains(".jar") || path.endsWith(".zip"));
			launch.serveJar("/downloads/app/", "demo-client.jar", Launch.clientJar());
			assertEquals(0, launch.run(MAIN, launch.fplp()));
			assertTrue(launch.record().startsWith("launched"));
		}
	}

	@Test
	void versionCheckRefusesTooOldLauncherUnlessSwitchedOff() throws Exception {
		try (Launch launch = new Launch()) {
			// The spec asks for a newer launcher; the message names the required version and the
			// launcher's own, and the preference switches the check off for the second run.
			launch.serveClient("required-launcher-version=1.3");
			assertEquals(8, launch.run(MAIN, launch.fplp()));
			assertTrue(launch.shown().contains(Captions.getMessage(Captions.MSG_VERSION_INCONSISTENCY, "1.3", "1.2.14")));
			assertEquals("", launch.record());

			launch.prefs("launcher_version_check_disabled=true");
			assertEquals(0, launch.run(MAIN, launch.fplp()));
			assertTrue(launch.record().startsWith("launched"));
		}
	}

	@Test
	void heapFromPreferencesWinsOverSpecAndLanguageComesFromSpec() throws Exception {
		try (Launch launch = new Launch()) {
			launch.serveClient("initial-heap-size=16m", "max-heap-size=100m", "language=fr");
			launch.prefs("initial-heap-size=32m", "max-heap-size=200m");
			assertEquals(0, launch.run(MAIN, launch.fplp()));
			// The spec asks for 16m and 100m and the preferences for 32m and 200m; the record
			// shows 32m and 200m, while the language fr still comes from the spec.
			assertTrue(launch.record().contains("jvm: -Xms32m\njvm: -Xmx200m\nfp.language: fr\n"), launch.record());
		}
	}

	@Test
	void savedProxyCredentialsAreSentAndHandedToClientIntactAndUnlisted() throws Exception {
		for (String main : new String[] { MAIN, OLD }) {
			try (Launch launch = new Launch()) {
				launch.serveClient();
				// A quote, double quotes and $HOME in the password test quoting on the way to the
				// client; the record must show it unchanged.
				String password = "it's a \"secret\" $HOME";
				// The server asks for exactly this header as a proxy would, and proxy_addr points
				// back at the same server.
				launch.proxyAuthorization = "Basic "
						+ Base64.getEncoder().encodeToString(("user:" + password).getBytes(UTF_8));
				String proxy = launch.url().substring("http://".length());
				launch.prefs("proxy_addr=" + proxy, "proxy_user=user", "proxy_pass=" + password);
				String listing = launch.runListing(main, launch.fplp(), "linux");
				// Only the current launcher passes an extra "0" argument; the rest of the record
				// is the same for both launchers.
				assertEquals("launched\narg: " + launch.url() + "/fusionplace\narg: false\n" + (main.equals(MAIN) ? "arg: 0\n" : "")
						+ "arg: " + proxy + "\narg: false\narg: user\narg: " + password + "\nfp.language: null\n", launch.record());
				// "-classpath" in the listing proves that the client's java command was caught,
				// and no part of the password may appear in it.
				assertTrue(listing.contains("-classpath"), listing);
				assertFalse(listing.contains("secret"), listing);
			}
		}
	}

	@Test
	void clientWritingMuchOutputDoesNotStallLaunchers() throws Exception {
		try (Launch launch = new Launch()) {
			launch.serveClient();
			launch.prefs("system_property.demo.output=200000");
			assertEquals(0, launch.run(MAIN, launch.fplp()), launch.log());
			assertEquals(0, launch.run(OLD, launch.fplp(), "linux"), launch.log());
			// Two "launched" entries split the record into three parts, so the count is 3 - 1 = 2,
			// one client start per launcher.
			assertEquals(2, launch.record().split("launched").length - 1, launch.record());
		}
	}

	@Test
	void refusedSavedCredentialsAskInDialogAndCancelEndsLaunch() throws Exception {
		try (Launch launch = new Launch()) {
			launch.serveClient();
			// The saved credentials never produce "Basic other", so the server answers 407;
			// DialogCloser closes the credential dialog as Cancel would, and the spec read fails.
			launch.proxyAuthorization = "Basic other";
			launch.prefs("proxy_addr=" + launch.url().substring("http://".length()), "proxy_user=user", "proxy_pass=old");
			assertEquals(8, launch.run(MAIN, launch.fplp()));
			String shown = launch.shown();
			assertTrue(shown.startsWith("dialog: " + Captions.getCaption(Captions.DIALOG_TITLE_PROXY_AUTH)), shown);
			assertTrue(shown.contains(Captions.getMessage(Captions.MSG_FAILED_READING_FPLS, launch.url(), "demo")), shown);
		}
	}

	@Test
	void failingClientEndsInMessageWithPasswordKeptOutOfLog() throws Exception {
		try (Launch launch = new Launch()) {
			launch.serveClient("main-class=NoSuchClient");
			// The error log must name the missing class and show the password as asterisks, with
			// no trace of its tail.
			launch.prefs("proxy_user=user", "proxy_pass=pass'word-77");
			assertEquals(8, launch.run(MAIN, launch.fplp()));
			assertTrue(launch.shown().contains(Captions.getMessage(Captions.MSG_FAILED_INVOKING_CLIENT)));
			assertTrue(launch.errors().contains("NoSuchClient") && launch.errors().contains("********"), launch.errors());
			assertFalse(launch.errors().contains("word-77"), launch.errors());
		}
	}
}
