/*
 * Fills the about window's version label with the main object's implementation version, formatted
 * into a localized message. The FXML-injected label must be set before initialize is called.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.Commons;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class AboutWindowController {
	@FXML
	private Label versionLabel;

	void initialize(GUI gui) {
		String currentVersionString = Commons.getMainObject().getClass().getPackage().getImplementationVersion();

		versionLabel.setText(MessageFormat.format(gui.getResourceBundle().getString("ui.gui.aboutwindow.version"),
				currentVersionString));
	}
}
