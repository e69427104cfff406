/*
 * Builds and owns the application's four windows. It loads the language bundle for the configured
 * locale, loads each window's FXML into a Stage, and hands every controller a reference back to
 * this object. Only the main window is shown at the end. Controllers reach the core, the bundle
 * and each other's stages through the getters here. The close and update methods wrap their dialog
 * work in JavaFXUtils.runNowNoThrow and return the user's answer as a boolean.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.Commons;
import com.solritia.commons.clientportal.Version;
import com.solritia.commons.ui.gui.javafx.JavaFXUtils;
import com.solritia.commons.ui.gui.javafx.YesNoDialog;
import com.solritia.derbypro.core.Core;
import com.solritia.derbypro.core.UTF8Control;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

public class GUI {
	private final Core core;
	private final ResourceBundle resourceBundle;

	private final Stage mainGUIStage;
	private final MainGUIController mainGUIController;

	private final Stage derbyDisplayStage;
	private final DerbyDisplayController derbyDisplayController;

	private final Stage optionsWindowStage;
	private final OptionsWindowController optionsWindowController;

	private final Stage aboutWindowStage;
	private final AboutWindowController aboutWindowController;

	public GUI(Core core) throws IOException {
		this.core = core;
		// UTF8Control is passed as the bundle's Control, so the language files are read through it
		// rather than through the default loader.
		resourceBundle = ResourceBundle.getBundle("com/solritia/derbypro/assets/language/Language",
				core.getSettings().getGeneral_locale().getLocale(), new UTF8Control());
		Commons.setResourceBundle(resourceBundle);

		// Each FXML root is a Stage, so load() returns the window itself, and the controller is
		// only available after load() has run.
		FXMLLoader derbyDisplayFXMLLoader = new FXMLLoader(getClass().getResource("DerbyDisplay.fxml"),
				resourceBundle);
		derbyDisplayStage = derbyDisplayFXMLLoader.load();
		derbyDisplayController = derbyDisplayFXMLLoader.getController();
		derbyDisplayController.initialize(this);

		FXMLLoader aboutWindowFXMLLoader = new FXMLLoader(getClass().getResource("AboutWindow.fxml"), resourceBundle);
		aboutWindowStage = aboutWindowFXMLLoader.load();
		aboutWindowController = aboutWindowFXMLLoader.getController();
		aboutWindowController.initialize(this);

		// The main window is loaded after the derby display, because MainGUIController.initialize
		// binds menu items to the derby display stage's showing and fullscreen properties, and
		// that stage must already be assigned.
		FXMLLoader mainGUIFXMLLoader = new FXMLLoader(MainGUIController.class.getResource("MainGUI.fxml"),
				resourceBundle);
		mainGUIStage = mainGUIFXMLLoader.load();
		mainGUIController = mainGUIFXMLLoader.getController();
		mainGUIController.initialize(this);

		FXMLLoader optionsWindowFXMLLoader = new FXMLLoader(getClass().getResource("OptionsWindow.fxml"),
				resourceBundle);
		optionsWindowStage = optionsWindowFXMLLoader.load();
		optionsWindowController = optionsWindowFXMLLoader.getController();
		optionsWindowController.initialize(this);

		// The other three stages stay hidden until they are opened from the main window's menus.
		mainGUIStage.show();
	}

	public Stage getDerbyDisplayStage() {
		return derbyDisplayStage;
	}

	public DerbyDisplayController getDerbyDisplayController() {
		return derbyDisplayController;
	}

	public Stage getOptionsWindowStage() {
		return optionsWindowStage;
	}

	public OptionsWindowController getOptionsWindowController() {
		return optionsWindowController;
	}

	public Stage getAboutWindowStage() {
		return aboutWindowStage;
	}

	public AboutWindowController getAboutWindowController() {
		return aboutWindowController;
	}

	public MainGUIController getMainGUIController() {
		return mainGUIController;
	}

	public Stage getMainGUIStage() {
		return mainGUIStage;
	}

	ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	Core getCore() {
		return core;
	}

	public boolean close() {
		return close(false);
	}

	/**
	 * With noSave false, unsaved changes are offered for saving first, and a CANCEL answer leaves
	 * every window open and returns false. With noSave true, or after CONTINUE, all four stages
	 * are closed and true is returned.
	 */
	public boolean close(boolean noSave) {
		return JavaFXUtils.runNowNoThrow(() -> {
			if (!noSave && mainGUIController.promptToSaveFirst() == ConfirmResponse.CANCEL) {
				return false;
			} else {
				mainGUIStage.close();
				derbyDisplayStage.close();
				optionsWindowStage.close();
				aboutWindowStage.close();
				return true;
			}
		});
	}

	/**
	 * Builds a Yes/No dialog owned by the main window. It returns true only when the user picks
	 * Yes.
	 */
	public boolean shouldApplyUpdate(Version currentVersion, Version availableVersion) {
		return JavaFXUtils.runNowNoThrow(() -> {
			YesNoDialog updateDialog = new YesNoDialog();
			updateDialog.initOwner(mainGUIStage);
			updateDialog.setTitle(resourceBundle.getString("ui.gui.update.title"));
			StringBuilder contentText = new StringBuilder();
			contentText.append(resourceBundle.getString("ui.gui.update.message"));
			contentText.append("\n\n");
			// MessageFormat fills the version into the localized line's placeholder. Each version
			// gets its own line after a blank line that separates them from the general message.
			contentText.append(MessageFormat
					.format(resourceBundle.getString("ui.gui.update.message.currentversion"), currentVersion));
			contentText.append("\n");
			contentText.append(MessageFormat
					.format(resourceBundle.getString("ui.gui.update.message.availableversion"), availableVersion));
			updateDialog.setContentText(contentText.toString());

			return updateDialog.prompt() == YesNoDialog.YesNoOption.YES;
		});
	}

	/**
	 * Same pattern as shouldApplyUpdate: true only for Yes, with a fixed localized title and
	 * message.
	 */
	public boolean shouldRestartAfterUpdate() {
		return JavaFXUtils.runNowNoThrow(() -> {
			YesNoDialog restartUpdateDialog = new YesNoDialog();
			restartUpdateDialog.initOwner(mainGUIStage);
			restartUpdateDialog.setTitle(resourceBundle.getString("ui.gui.updaterestart.title"));
			restartUpdateDialog.setContentText(resourceBundle.getString("ui.gui.updaterestart.message"));

			return restartUpdateDialog.prompt() == YesNoDialog.YesNoOption.YES;
		});
	}

	/**
	 * show() is used rather than a waiting call, so the notice stays open while the caller
	 * continues.
	 */
	public void demoMode() {
		JavaFXUtils.runNowNoThrow(() -> {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.initOwner(mainGUIStage);
			alert.setTitle(resourceBundle.getString("ui.gui.demomode.title"));
			alert.setContentText(resourceBundle.getString("ui.gui.demomode.message"));
			alert.show();
		});
	}
}
