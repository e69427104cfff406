/*
 * Binds the settings pane to the settings of whichever derby the core holds; EasyBind keeps
 * following when the derby itself is replaced.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.settings.SettingsPane;
import com.solritia.derbypro.core.Derby;

import javafx.fxml.FXML;

import org.fxmisc.easybind.EasyBind;

public class SettingsTabController {

	void initialize(MainGUIController mainGUIController) {
		// Tell the settings pane what settings to display
		settingsPane.settingsProperty().bind(EasyBind.select(mainGUIController.getGUI().getCore().derbyProperty())
				.selectObject(Derby::settingsProperty));
	}

	@FXML
	private SettingsPane settingsPane;
}
