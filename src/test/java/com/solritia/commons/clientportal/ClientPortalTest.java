/*
 * Runs ClientPortal's login and update checks against a local Python portal script started once
 * for the class and reached through the clientportal.url property. Setup hands Commons a
 * MainObject defined in a package versioned 1.9, which records each update it is offered in a
 * shared queue. The tests share the real session file in the home folder, that queue and the
 * forbidden counter, which is never reset, so what one test leaves behind is seen by the next.
 */
package com.solritia.commons.clientportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solritia.commons.Commons;
import com.solritia.commons.MainObject;
import com.solritia.commons.ui.gui.javafx.LoginDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logins and update checks through ClientPortal against the portal stand-in, stubs/portal.py.
 */
class ClientPortalTest {
	/**
	 * The real session file: tests write it and check that refused verification deletes it.
	 */
	private static final Path SESSION_PATH = Paths.get(System.getProperty("user.home"), ".derby-pro-session");
	/** the versions the update check offered to the main object */
	private static final BlockingQueue<Version> offered = new LinkedBlockingQueue<>();

	@TempDir
	static Path folder;
	private static Process portal;
	/**
	 * Counts forbidden events over every test of the class.
	 */
	private static int forbidden;

	/**
	 * The running program, version 1.9: loaded once more in a package that carries that
	 * Implementation-Version, as the packaged jar's manifest gives it to DerbyPro.
	 */
	public static class Main implements MainObject {
		/**
		 * Each offered version is added here; the constructor takes the test's queue.
		 */
		private final BlockingQueue<Version> offered;

		public Main(BlockingQueue<Version> offered) {
			this.offered = offered;
		}

		@Override
		public boolean shouldApplyUpdate(Version currentVersion, Version newVersion) {
			// Records the offer and declines it, so no update is applied.
			offered.add(newVersion);
			return false;
		}

		@Override
		public boolean shouldRestartAfterUpdate() {
			return false;
		}

		@Override
		public boolean shutdown() {
			return true;
		}
	}

	@BeforeAll
	static void startPortal() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The script gets the port and the temp folder; its error output is dropped.
		portal = new ProcessBuilder("python3", "stubs/portal.py", "" + port, folder.toString())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Retries every 100 ms; after 100 sleeps, about ten seconds, the last error fails setup.
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException notYet) {
				if (tries == 100) {
					throw notYet;
				}
				Thread.sleep(100);
			}
		}
		System.setProperty("clientportal.url", "http://127.0.0.1:" + port + "/clientPortal");

		// Main's class file bytes, read as a resource next to this test class.
		byte[] main = Main.class.getResourceAsStream("ClientPortalTest$Main.class").readAllBytes();
		// A loader whose define method declares Main's package with implementation version 1.9,
		// then defines Main from those bytes in it; the parent serves every other class.
		Class<?> versionedMain = new ClassLoader(ClientPortalTest.class.getClassLoader()) {
			Class<?> define() {
				// The package must exist first, or defineClass would create it with no version.
				definePackage(Main.class.getPackageName(), null, null, null, null, "1.9", null, null);
				return defineClass(Main.class.getName(), main, 0, main.length);
			}
		}.define();
		// Commons gets the versioned instance, so the current version ClientPortal reports is 1.9,
		// as the last test asserts.
		Commons.init("derby-pro", (MainObject) versionedMain.getConstructor(BlockingQueue.class).newInstance(offered));
		// The home folder may not exist yet; the session file is written there.
		Files.createDirectories(SESSION_PATH.getParent());

		ClientPortal.setOnForbidden(event -> forbidden++);
	}

	@AfterAll
	static void stopPortal() {
		portal.destroy();
	}

	@Test
	void anyLoginIsRefused() throws Exception {
		// A saved session the portal refuses: verifyUser must reject it and delete the file.
		new ObjectMapper().writeValue(SESSION_PATH.toFile(), new Session(new User("someone", "saved"), 0));
		assertEquals(ClientPortal.UserVerification.NOT_VERIFIED, ClientPortal.verifyUser());
		assertFalse(Files.exists(SESSION_PATH));

		// The prompt answers every call, retry or not, with the same refused credentials.
		ClientPortal.setPromptLogin(isRetry -> new User("anyone", "anything"));
		assertEquals(ClientPortal.UserVerification.NOT_VERIFIED, ClientPortal.verifyUser());
		assertFalse(Files.exists(SESSION_PATH));
		// Two refusals in all over the two verifyUser calls.
		assertEquals(2, forbidden);
	}

	@Test
	void demo() throws Exception {
		Files.deleteIfExists(SESSION_PATH);
		// With no session file to try first, answering the prompt with the demo user gives DEMO.
		ClientPortal.setPromptLogin(isRetry -> LoginDialog.DEMO_USER);
		assertEquals(ClientPortal.UserVerification.DEMO, ClientPortal.verifyUser());
	}

	@Test
	void onlyAHigherVersionIsOffered() throws Exception {
		// Lower than the running 1.9, so it may become the available version but must not be
		// offered.
		Files.writeString(folder.resolve("version"), "1.8.7\n");
		ClientPortal.checkForUpdate();
		// Busy-waits, with no time limit, until the check has stored 1.8.7.
		while (ClientPortal.getAvailableVersion() == null || !ClientPortal.getAvailableVersion().toString().equals("1.8.7")) {
			Thread.sleep(20);
		}

		// 1.10 is higher than 1.9 part by part, 10 against 9, though lower as text.
		Files.writeString(folder.resolve("version"), "1.10\n");
		ClientPortal.checkForUpdate();
		// the lower version, had it been offered, would have come first
		assertEquals("1.10", offered.poll(10, TimeUnit.SECONDS).toString());
		assertEquals("1.9", ClientPortal.getCurrentVersion().toString());
	}
}
