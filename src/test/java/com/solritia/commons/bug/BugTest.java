/*
 * Three tests of bug reporting and crash display: one sends a Bug through a local Python SMTP
 * script and reads back the mail it saved, one builds the bug submit window on the JavaFX thread,
 * and one waits for a crash screen built on the AWT event thread.
 */
package com.solritia.commons.bug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritia.commons.Commons;
import com.solritia.commons.CrashScreen;
import com.solritia.derbypro.FX;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BugTest {
	@Test
	void submitBugMailsTheReport(@TempDir Path folder) throws Exception {
		int port;
		// A server socket on port 0 gets a free port; closing it frees the port for the script.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The script takes the port and the temp folder; the checks below read the one file per
		// message it leaves there.
		Process smtp = new ProcessBuilder("python3", "stubs/smtp.py", "" + port, folder.toString()).inheritIO().start();
		try {
			// wait till the stand-in listens
			for (int tries = 0; ; tries++) {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					// After 50 sleeps of 100 ms, about five seconds, the last connection error
					// fails the test.
					if (tries == 50)
						throw e;
					Thread.sleep(100);
				}
			}
			// These point the mail at the local script and must be set before submitBug.
			System.setProperty("bugreports.mail.host", "127.0.0.1");
			System.setProperty("bugreports.mail.port", "" + port);

			Bug bug = new Bug();
			bug.title = "Save failed";
			bug.summary = "java.lang.IllegalStateException: cannot save";
			bug.log = "Saving race to /proc/race.dpr";
			// The folder is listed right after with no wait, so submitBug must have delivered the
			// mail by the time it returns.
			bug.submitBug();

			File[] received = folder.toFile().listFiles();
			// Exactly one file: a second would mean the report was sent twice.
			assertEquals(1, received.length);
			// A null mail session is enough to parse headers and parts from the file.
			MimeMessage message = new MimeMessage(null, new FileInputStream(received[0]));
			// the first part of the alternatives is the plain text
			String text = (String) ((Multipart) message.getContent()).getBodyPart(0).getContent();
			// Commons.init is left out: it would make any later test's stray exception end the test run
			assertTrue(message.getSubject().endsWith("]: " + bug.title));
			// The headings are followed by HTML line breaks even in this part, so the checks
			// include them.
			assertTrue(text.contains("Summary:<br>" + bug.summary));
			assertTrue(text.contains("Log:<br>" + bug.log));
		} finally {
			// Ends the script even when an assertion above fails.
			smtp.destroy();
		}
	}

	@Test
	void bugSubmitWindowHoldsItsForm() throws Exception {
		Commons.setResourceBundle(ResourceBundle.getBundle("com/solritia/derbypro/assets/language/Language"));
		// Built on the JavaFX thread; building needs the resource bundle set just above.
		BugSubmitWindow window = FX.call(BugSubmitWindow::new);
		// The form's title field must sit in a scene whose window is this very window.
		assertSame(window, FX.call(() -> window.titleField.getScene().getWindow()));
	}

	@Test
	void crashScreenShownOnTheEventThreadIsBuilt() throws Exception {
		EventQueue.invokeLater(() -> CrashScreen.showCrashScreen("report", new IllegalStateException("crash")));
		CrashScreen screen = null;
		// Polls up to 100 times at 100 ms, about ten seconds, for a CrashScreen frame titled
		// Crash; on timeout screen stays null or untitled and the test fails.
		for (int i = 0; i < 100 && (screen == null || !"Crash".equals(screen.getTitle())); i++) {
			Thread.sleep(100);
			for (Frame frame : Frame.getFrames())
				if (frame instanceof CrashScreen)
					screen = (CrashScreen) frame;
		}
		try {
			// the window is set up on the event thread, which must not be held by the wait
			assertEquals("Crash", screen.getTitle());
		} finally {
			// releases the screen, as closing it does
			synchronized (screen) {
				screen.notify();
			}
		}
	}
}
