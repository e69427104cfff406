/*
 * Drives the main window. initialize ties the window title, menu enablement, tab controllers, core
 * event notifications and an update progress bar to the core's observable properties, and it may
 * run only once. The file actions go through promptToSaveFirst, which may call saveDerby and
 * reports whether the interrupted action may go ahead. saveDerby falls back to saveDerbyAs while
 * the derby has no path. The race menu handlers set the core's running and quick-race flags in a
 * fixed order, stopping the current run before changing mode and starting again.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.Toolbox;
import com.solritia.commons.clientportal.ClientPortal;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.commons.ui.gui.javafx.ExceptionDialog;
import com.solritia.commons.ui.gui.javafx.YesNoCancelDialog;
import com.solritia.derbypro.core.Derby;
import com.solritia.derbypro.core.DerbySettings;
import com.solritia.derbypro.core.schedule.Schedule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.Notifications;
import org.fxmisc.easybind.EasyBind;

public class MainGUIController {
	private static final String DERBY_PRO_HELP_CONTENT_URL = "http://maker.example/wiki/Derby_Pro/Help";
	private static final String DERBY_PRO_QUICK_START_URL = DERBY_PRO_HELP_CONTENT_URL + "/Quick_Start";

	/**
	 * Shared by the open and save dialogs. The catch-all entry lets files without the .derby
	 * extension be picked.
	 */
	private final FileChooser.ExtensionFilter[] extensionFilters = {
			new FileChooser.ExtensionFilter("Derbys (*.derby)", "*.derby"),
			new FileChooser.ExtensionFilter("All Files (*.*)", "*") };
	private GUI gui;
	/**
	 * Set on the first initialize call so that a second call throws instead of binding everything
	 * again.
	 */
	private boolean isInitialized;

	@FXML
	private Stage stage;

	@FXML
	private BorderPane borderPane;

	@FXML
	private TabPane tabPane;

	@FXML
	private Tab registrationTab;
	@FXML
	private RegistrationTabController registrationTabController;
	@FXML
	private ScheduleTabController scheduleTabController;
	@FXML
	private SettingsTabController settingsTabController;
	@FXML
	private DerbyManagementTabController derbyManagementTabController;
	@FXML
	private DerbyNowTabController derbyNowTabController;
	@FXML
	private StandingsTabController standingsTabController;
	@FXML
	private Tab statisticsTab;
	@FXML
	private StatisticsTabController statisticsTabController;

	@FXML
	private FinishLineConsoleTabController finishLineConsoleTabController;
	@FXML
	private Tab finishLineConsoleTab;

	@FXML
	private MenuItem startDerby;
	@FXML
	private MenuItem switchRegularDerby;
	@FXML
	private MenuItem stopDerby;

	@FXML
	private MenuItem startQuickRace;
	@FXML
	private MenuItem switchQuickRace;
	@FXML
	private MenuItem stopQuickRace;

	@FXML
	private MenuItem showDerbyDisplayMenuItem;
	@FXML
	private MenuItem hideDerbyDisplayMenuItem;
	@FXML
	private MenuItem fullscreenDerbyDisplayMenuItem;
	@FXML
	private MenuItem exitFullscreenDerbyDisplayMenuItem;

	@FXML
	private ProgressBar updateProgressBar;

	private boolean invalidLaneCountShowing;

	GUI getGUI() {
		return gui;
	}

	public void initialize(GUI gui) {
		if (isInitialized) {
			throw new IllegalStateException(getClass().getName() + " already initialized");
		}
		isInitialized = true;
		// gui is assigned before the tab controllers are initialized below, because controllers
		// such as the console tab read it back through getGUI.
		this.gui = gui;

		// DEBUG MODE SETTINGS
		if (!gui.getCore().getDerbyPro().isDebugMode()) {
			// The console tab is only detached from its pane. Its controller is still initialized
			// below and still attaches a console stream.
			finishLineConsoleTab.getTabPane().getTabs().remove(finishLineConsoleTab);
		}

		// edits star
		StringProperty star = new SimpleStringProperty("");
		// Example: with unsaved changes, no demo mode and a derby titled Cub Race, the title
		// becomes "*" followed by the localized title, then " [Cub Race]".
		star.bind(Bindings.when(gui.getCore().changedProperty()).then("*").otherwise(""));

		// The EasyBind chain goes through derbyProperty and then settingsProperty, so the title
		// follows a replaced derby as well as edits to its title.
		stage.titleProperty().bind(
				Bindings.concat(star, gui.getResourceBundle().getString("ui.gui.title"),
						Bindings.when(gui.getCore().getDerbyPro().demoModeProperty())
								.then(" " + gui.getResourceBundle().getString("ui.gui.title.demomode")).otherwise(""),
						" [", EasyBind.select(gui.getCore().derbyProperty())
								.select(Derby::settingsProperty).selectObject(DerbySettings::general_derbytitleProperty),
						"]"));

		// ENABLING/DISABLING OF MENU OPTIONS
		ObjectProperty<Schedule> schedule = new SimpleObjectProperty<>();
		schedule.bind(gui.getCore().realScheduleProperty());

		BooleanProperty finished = new SimpleBooleanProperty();
		// select re-targets finishedProperty whenever realScheduleProperty switches to a different
		// schedule.
		finished.bind(EasyBind.select(schedule).selectObject(Schedule::finishedProperty));

		// Start Derby

		startDerby.disableProperty()
				.bind(gui.getCore().derbyRunningProperty().or(schedule.isNull()).or(finished));

		// Start Derby and Switch Regular Derby take turns: exactly one of the two is visible at
		// any time.
		startDerby.visibleProperty().bind(switchRegularDerby.visibleProperty().not());

		// Switch Regular Derby
		switchRegularDerby.visibleProperty()
				.bind(gui.getCore().usingQuickRaceProperty().and(schedule.isNotNull())
						.and(finished.not()));

		// Stop Derby
		stopDerby.disableProperty()
				.bind(gui.getCore().derbyRunningProperty().not().or(gui.getCore().usingQuickRaceProperty()));

		// Start Quick Race
		startQuickRace.disableProperty().bind(gui.getCore().derbyRunningProperty());

		// Start Quick Race and Switch Quick Race also take turns. During a quick race, Start Quick
		// Race is visible but disabled by the binding above.
		startQuickRace.visibleProperty().bind(switchQuickRace.visibleProperty().not());

		// Switch Quick Race
		switchQuickRace.visibleProperty()
				.bind(gui.getCore().usingQuickRaceProperty().not().and(gui.getCore().derbyRunningProperty()));

		// Stop Quick Race
		stopQuickRace.disableProperty().bind(gui.getCore().usingQuickRaceProperty().not());

		// Show Derby Display
		BooleanProperty derbyDisplayShowingProperty = new SimpleBooleanProperty();
		derbyDisplayShowingProperty.bind(gui.getDerbyDisplayStage().showingProperty());

		showDerbyDisplayMenuItem.disableProperty().bind(derbyDisplayShowingProperty);

		// Hide Derby Display
		hideDerbyDisplayMenuItem.disableProperty().bind(derbyDisplayShowingProperty.not());

		// Fullscreen Derby Display
		BooleanProperty derbyDisplayFullscreenProperty = new SimpleBooleanProperty();
		derbyDisplayFullscreenProperty.bind(gui.getDerbyDisplayStage().fullScreenProperty());

		fullscreenDerbyDisplayMenuItem.disableProperty().bind(derbyDisplayFullscreenProperty);

		// Exit Fullscreen Derby Display
		exitFullscreenDerbyDisplayMenuItem.disableProperty().bind(derbyDisplayFullscreenProperty.not());

		// INITIALIZE TABS
		registrationTabController.initialize(this);
		scheduleTabController.initialize(this);
		settingsTabController.initialize(this);
		derbyManagementTabController.initialize(gui);
		standingsTabController.initialize(gui);
		statisticsTabController.initialize(gui);
		derbyNowTabController.initialize(this);
		finishLineConsoleTabController.initialize(this);

		// INVALID LANE COUNT
		gui.getCore().setOnInvalidLaneCount(
				event -> Notifications.create().owner(gui.getMainGUIStage())
						.text(MessageFormat.format(
								gui.getResourceBundle().getString("ui.gui.notification.invalidlanecount"),
								event.getFinishLineLaneCount(), event.getExpected()))
						.showWarning());

		// CAR TIMEOUT
		gui.getCore().setOnCarTimeout(event -> Notifications.create().owner(gui.getMainGUIStage())
				.text(gui.getResourceBundle().getString("ui.gui.notification.cartimeout")).showWarning());

		// STARTING GATE OPEN
		gui.getCore()
				.setOnStartingGateOpen(event -> Notifications.create().owner(gui.getMainGUIStage())
						.text(gui.getResourceBundle().getString("ui.gui.notification.startinggateopen"))
						.showWarning());

		// DERBY FINISH
		gui.getCore()
				.setOnDerbyFinish(actionEvent -> {
					// The alert is window-modal to the main stage, so it blocks input there only.
					// show() returns without waiting for the alert to close.
					Alert alert = new Alert(Alert.AlertType.INFORMATION);
					alert.setContentText(gui.getResourceBundle().getString("ui.gui.notification.message"));
					alert.initModality(Modality.WINDOW_MODAL);
					alert.initOwner(gui.getMainGUIStage());
					alert.show();
				});

		// UPDATE PROGRESS BAR (a progress of -1 means no update is running)
		updateProgressBar.visibleProperty().bind(updateProgressBar.progressProperty().isNotEqualTo(-1.0, 0.0001));

		// Because managed follows visible, the hidden bar takes no layout space. Example: a
		// progress of 0.4 shows the bar, and -1.0 hides and collapses it.
		updateProgressBar.managedProperty().bind(updateProgressBar.visibleProperty());

		updateProgressBar.prefWidthProperty().bind(borderPane.widthProperty());

		// Polls ClientPortal's progress once per frame while an update runs. The running flag is
		// flipped at once on the calling thread, so repeated start or stop requests post at most
		// one real start or stop call to the FX thread.
		AnimationTimer progressBarTimer = new AnimationTimer() {
			private boolean running = false;

			@Override
			public void start() {
				if (!running) {
					Platform.runLater(() -> super.start());
					running = true;
				}
			}

			@Override
			public void stop() {
				if (running) {
					Platform.runLater(() -> super.stop());
					running = false;
				}
			}

			@Override
			public void handle(long now) {
				updateProgressBar.setProgress(ClientPortal.getProgress());
			}
		};

		ClientPortal.progressProperty().addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				double progress = ClientPortal.getProgress();
				// Any progress within 0.001 of -1 counts as idle. Polling stops, and -1 is posted
				// explicitly because the last frame may have left another value on the bar.
				if (Math.abs(progress - -1.0) <= 0.001) {
					progressBarTimer.stop();
					Platform.runLater(() -> updateProgressBar.setProgress(-1.0));
				} else {
					progressBarTimer.start();
				}
			}
		});
	}

	/**
	 * The new derby is created only on CONTINUE, so a cancelled or failed save keeps the current
	 * derby.
	 */
	private void newDerby() {
		if (promptToSaveFirst() == ConfirmResponse.CONTINUE) {
			gui.getCore().newDerby();
		}
	}

	/**
	 * Returns CONTINUE without asking when nothing has changed. No continues without saving, and
	 * Cancel, or a Yes whose save did not happen, aborts the caller's action.
	 */
	ConfirmResponse promptToSaveFirst() {
		if (gui.getCore().isChanged()) {
			YesNoCancelDialog alert = new YesNoCancelDialog();
			alert.setTitle(gui.getResourceBundle().getString("ui.gui.menubar.file.savefirst.title"));
			alert.setContentText(gui.getResourceBundle().getString("ui.gui.menubar.file.savefirst"));

			YesNoCancelDialog.YesNoCancelOption ret = alert.prompt();
			switch (ret) {
			// No break here: after saving, YES falls through to the default break and returns
			// CONTINUE. A derby still changed was not saved (its file chooser was cancelled), so
			// the caller's action is cancelled too.
			case YES:
				saveDerby();
				if (gui.getCore().isChanged()) {
					return ConfirmResponse.CANCEL;
				}
			default:
				break;
			// This case is listed after default, but switch matches by label, so CANCEL still
			// returns here. Only NO reaches the default break.
			case CANCEL:
				return ConfirmResponse.CANCEL;
			}
		}
		return ConfirmResponse.CONTINUE;
	}

	private void openDerby() {
		// If the prompt is cancelled, no file chooser opens. A closed chooser returns null and
		// leaves the current derby loaded.
		if (promptToSaveFirst() == ConfirmResponse.CANCEL) {
			return;
		}

		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(Paths.get(System.getProperty("user.home")).toFile());
		fileChooser.getExtensionFilters().addAll(extensionFilters);

		File file = fileChooser.showOpenDialog(gui.getMainGUIStage());
		if (file != null) {
			try {
				gui.getCore().loadDerby(file.toPath());
			} catch (IOException exception) {
				// A failed load is reported in a dialog and does not leave this method.
				handleLoadError(exception);
			}
		}
	}

	private void saveDerby() {
		// With no path yet, saving behaves like Save As. Closing that chooser leaves the derby
		// changed, which promptToSaveFirst treats as a cancelled save.
		if (gui.getCore().derbyPathProperty().get() == null) {
			saveDerbyAs();
			return;
		}
		try {
			gui.getCore().saveDerby();
		} catch (IOException e) {
			handleSaveError(e);
		}
	}

	private void saveDerbyAs() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(Paths.get(System.getProperty("user.home")).toFile());
		fileChooser.getExtensionFilters().addAll(extensionFilters);

		File file = fileChooser.showSaveDialog(gui.getMainGUIStage());
		if (file != null) {
			// Only names with no dot get the extension. For example, "race" becomes "race.derby",
			// while "spring.race" is kept as it is.
			if (!file.getName().contains(".")) {
				file = new File(file.getAbsolutePath() + ".derby");
			}
			try {
				gui.getCore().saveDerbyAs(file.toPath());
			} catch (IOException e) {
				handleSaveError(e);
			}
		}
	}

	private void handleSaveError(IOException e) {
		// The IOException is rethrown unchecked, so it leaves the menu handler, and
		// promptToSaveFirst does not return a response.
		throw new RuntimeException(e);
	}

	private void handleLoadError(IOException e) {
		Alert alert = new ExceptionDialog(e);
		// The dialog is owned by this window and shown without waiting.
		alert.initOwner(stage);
		alert.setTitle(getGUI().getResourceBundle().getString("ui.gui.menubar.file.open.corrupt.title"));
		alert.setContentText(getGUI().getResourceBundle().getString("ui.gui.menubar.file.open.corrupt.message"));
		alert.show();
	}

	@FXML
	private void onNew() {
		newDerby();
	}

	@FXML
	private void onOpen() {
		openDerby();
	}

	@FXML
	private void onSave() {
		saveDerby();
	}

	@FXML
	private void onSaveAs() {
		saveDerbyAs();
	}

	@FXML
	private void onStartDerby() {
		gui.getCore().setDerbyRunning(true);
	}

	@FXML
	private void onSwitchRegularDerby() {
		// The run is stopped before the mode flag changes, so the core never sees the mode switch
		// while running. Then it starts again in regular mode.
		gui.getCore().setDerbyRunning(false);
		gui.getCore().setUsingQuickRace(false);
		gui.getCore().setDerbyRunning(true);
	}

	@FXML
	private void onStopDerby() {
		gui.getCore().setDerbyRunning(false);
	}

	@FXML
	private void onStartQuickRace() {
		// The mode is set before starting, so the run begins as a quick race.
		gui.getCore().setUsingQuickRace(true);
		gui.getCore().setDerbyRunning(true);
	}

	@FXML
	private void onSwitchQuickRace() {
		gui.getCore().setDerbyRunning(false);
		gui.getCore().setUsingQuickRace(true);
		gui.getCore().setDerbyRunning(true);
	}

	@FXML
	private void onStopQuickRace() {
		// The mode is cleared after stopping. This hides Switch Regular Derby and brings Start
		// Derby back through the visibility bindings.
		gui.getCore().setDerbyRunning(false);
		gui.getCore().setUsingQuickRace(false);
	}

	@FXML
	private void onQuickStart() {
		// The fallback alert is posted with Platform.runLater, so it is built on the FX thread
		// whichever thread runs the callback.
		Toolbox.browse(DERBY_PRO_QUICK_START_URL, () -> Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setContentText(
					gui.getResourceBundle().getString("ui.gui.menubar.help.quickstart.fallbackmessage"));
			alert.show();
		}));
	}

	@FXML
	private void onShowSpectators() {
		gui.getDerbyDisplayStage().show();
	}

	@FXML
	private void onHideSpectators() {
		gui.getDerbyDisplayStage().hide();
	}

	@FXML
	private void onFullscreenSpectators() {
		gui.getDerbyDisplayStage().setFullScreen(true);
	}

	@FXML
	private void onExitFullscreenSpectators() {
		gui.getDerbyDisplayStage().setFullScreen(false);
	}

	@FXML
	private void onOptions() {
		gui.getOptionsWindowStage().show();
	}

	@FXML
	private void onAbout() {
		getGUI().getAboutWindowStage().show();
	}

	@FXML
	private void onCloseRequest(WindowEvent event) {
		if (!gui.getCore().getDerbyPro().shutdown()) {
			// Consuming the event keeps the window open when shutdown returns false, for example
			// when the user cancels at the save prompt.
			event.consume();
		}
	}

	@FXML
	private void onHelpContent() {
		Toolbox.browse(DERBY_PRO_HELP_CONTENT_URL, () -> Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setContentText(
					gui.getResourceBundle().getString("ui.gui.menubar.help.helpcontent.fallbackmessage"));
			alert.show();
		}));
	}

	public TabPane getTabPane() {
		return tabPane;
	}

	public Tab getRegistrationTab() {
		return registrationTab;
	}

	public RegistrationTabController getRegistrationTabController() {
		return registrationTabController;
	}
}
