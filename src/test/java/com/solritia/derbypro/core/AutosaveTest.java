/*
 * Checks autosave in real Cores built on the JavaFX thread: with a tiny interval the file in the
 * home folder appears only once autosave is enabled, and starting a new derby leaves an autosave
 * file from a previous session untouched.
 */
package com.solritia.derbypro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritia.derbypro.FX;
import com.solritia.derbypro.main.DerbyPro;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class AutosaveTest {
	@Test
	void autosaveWritesTheFileOnlyWhileEnabled() throws Exception {
		Core core = FX.call(() -> {
			Core c = new Core(new DerbyPro());
			c.newDerby();
			c.getSettings().setGeneral_autosaveenabled(false);
			// every 60 ms
			c.getSettings().setGeneral_autosave_interval(0.001);
			return c;
		});
		Path file = Paths.get(System.getProperty("user.home"), core.getSettings().getGeneral_autosave_filename());
		// Waits out any save already under way, then deletes the file, so a file found after the
		// next wait could only come from a save while disabled.
		Thread.sleep(300);
		Files.deleteIfExists(file);
		Thread.sleep(500);
		assertFalse(Files.exists(file));

		FX.run(() -> core.getSettings().setGeneral_autosaveenabled(true));
		// 500 ms covers several 60 ms intervals.
		Thread.sleep(500);
		assertTrue(Files.exists(file));
		// this core's saves would overwrite the file the next case keeps
		FX.run(() -> core.getSettings().setGeneral_autosaveenabled(false));
	}

	@Test
	void startKeepsTheLastSessionsAutosave() throws Exception {
		Path file = Paths.get(System.getProperty("user.home"), "autosave.derby");
		Files.createDirectories(file.getParent());
		// Content any save would replace, so a write shows as a change.
		Files.writeString(file, "{}");
		FX.run(() -> new Core(new DerbyPro()).newDerby());
		Thread.sleep(500);
		assertEquals("{}", Files.readString(file));
	}
}
