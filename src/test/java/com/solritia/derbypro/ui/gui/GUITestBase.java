package com.solritia.derbypro.ui.gui;

import com.solritia.commons.Commons;
import com.solritia.derbypro.FX;
import com.solritia.derbypro.core.Core;
import com.solritia.derbypro.main.DerbyPro;

import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.control.Tab;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Builds the program's GUI the way DerbyPro.start does: Commons.init, a Core with a new derby, then
 * GUI. The crash handler Commons.init installs is taken off again, as it would end the test run.
 */
abstract class GUITestBase {
	protected DerbyPro derbyPro;
	protected Core core;
	protected GUI gui;

	@BeforeEach
	void buildGUI() throws Exception {
		FX.run(() -> {
			derbyPro = new DerbyPro();
			Commons.init("derby-pro", derbyPro);
			Thread.setDefaultUncaughtExceptionHandler(null);
			Thread.currentThread().setUncaughtExceptionHandler(null);
			core = new Core(derbyPro);
			core.newDerby();
			try {
				gui = new GUI(core);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// lets the new derby add its default group
		FX.settle();
	}

	@AfterEach
	void closeGUI() throws Exception {
		FX.run(() -> {
			if (gui == null) {
				return;
			}
			gui.close(true);
			core.shutdown();
		});
	}

	protected static <T> T fx(Callable<T> callable) throws Exception {
		return FX.call(callable);
	}

	/**
	 * The node with the given fx:id in the tab included with the given fx:id.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Node> T node(String tabId, String id) throws Exception {
		return FX.call(() -> {
			for (Tab tab : gui.getMainGUIController().getTabPane().getTabs()) {
				if (tabId.equals(tab.getId())) {
					return (T) tab.getContent().lookup("#" + id);
				}
			}
			throw new IllegalArgumentException(tabId);
		});
	}
}
