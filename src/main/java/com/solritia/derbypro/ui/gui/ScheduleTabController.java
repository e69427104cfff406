/*
 * Drives the schedule tab: it shows facts about the core's current schedule, lets the user pick a
 * schedule type and a round count, and runs a background task that builds a new schedule. A local
 * property bound to the core's real schedule feeds the summary labels, the remove button's disable
 * state, the separator and the ScheduleView. Each summary label's grid row is hidden whenever its
 * text is empty, so the schedule listener only has to set or clear text. Pressing calculate clears
 * the derby's schedule, starts a task whose progress drives the view's indicator, and stores the
 * task's result in the derby on success.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.ShouldNeverHappenException;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.commons.ui.gui.javafx.HideableRowGridPane;
import com.solritia.commons.ui.gui.javafx.ScrollSpinner;
import com.solritia.derbypro.core.schedule.NeonSchedule;
import com.solritia.derbypro.core.schedule.QuickRace;
import com.solritia.derbypro.core.schedule.RoundHeatSchedule;
import com.solritia.derbypro.core.schedule.Schedule;
import com.solritia.derbypro.core.schedule.ScheduleTask;
import com.solritia.derbypro.core.schedule.ScheduleType;

import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.BorderPane;

public class ScheduleTabController {

	private MainGUIController mainGuiController;

	/**
	 * Must be called after FXML injection, because every line here dereferences the injected
	 * fields; it keeps the main controller for the button handlers.
	 */
	void initialize(MainGUIController mainGuiController) {
		this.mainGuiController = mainGuiController;

		// A single local property mirrors the core's real schedule, so the labels, the remove
		// button, the separator and the schedule view all track the same value.
		final ObjectProperty<Schedule> schedule = new SimpleObjectProperty<>();
		schedule.bind(mainGuiController.getGUI().getCore().realScheduleProperty());

		// The four label listeners share one rule: an empty text hides that label's grid row, and
		// any non-empty text shows it again.
		currentScheduleHeatsPerRoundLabel.textProperty().addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				if (currentScheduleHeatsPerRoundLabel.getText().isEmpty()) {
					currentScheduleGridPane.hideRow(currentScheduleHeatsPerRoundLabel);
				} else {
					currentScheduleGridPane.showRow(currentScheduleHeatsPerRoundLabel);
				}
			}
		});

		currentScheduleRoundsLabel.textProperty().addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				if (currentScheduleRoundsLabel.getText().isEmpty()) {
					currentScheduleGridPane.hideRow(currentScheduleRoundsLabel);
				} else {
					currentScheduleGridPane.showRow(currentScheduleRoundsLabel);
				}
			}
		});

		currentScheduleTotalHeatsLabel.textProperty().addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				if (currentScheduleTotalHeatsLabel.getText().isEmpty()) {
					currentScheduleGridPane.hideRow(currentScheduleTotalHeatsLabel);
				} else {
					currentScheduleGridPane.showRow(currentScheduleTotalHeatsLabel);
				}
			}
		});

		currentScheduleLanesLabel.textProperty().addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				if (currentScheduleLanesLabel.getText().isEmpty()) {
					currentScheduleGridPane.hideRow(currentScheduleLanesLabel);
				} else {
					currentScheduleGridPane.showRow(currentScheduleLanesLabel);
				}
			}
		});

		// Every label is first cleared, which hides its row, and then only the facts that apply
		// are filled in. A QuickRace shows just the lane count; a RoundHeatSchedule that is not a
		// QuickRace shows lanes, total heats, rounds and heats per round.
		schedule.addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				currentScheduleHeatsPerRoundLabel.setText("");
				currentScheduleRoundsLabel.setText("");
				currentScheduleTotalHeatsLabel.setText("");
				currentScheduleLanesLabel.setText("");

				if (schedule.get() != null) {
					currentScheduleNoScheduleLabel.setVisible(false);

					currentScheduleLanesLabel.setText(Integer.toString(schedule.get().getLaneCount()));

					// QuickRace schedules get no total heat count, so their total-heats row stays
					// hidden.
					if (!(schedule.get() instanceof QuickRace)) {
						currentScheduleTotalHeatsLabel.setText(Integer.toString(schedule.get().getTotalHeatCount()));
					}

					if (schedule.get() instanceof RoundHeatSchedule) {
						RoundHeatSchedule roundHeatSchedule = (RoundHeatSchedule) schedule.get();
						currentScheduleRoundsLabel.setText(Integer.toString(roundHeatSchedule.getRoundCount()));
						currentScheduleHeatsPerRoundLabel.setText(Integer.toString(roundHeatSchedule.getHeatCountPerRound()));
					}
				} else {
					currentScheduleNoScheduleLabel.setVisible(true);
				}
			}
		});

		// Disabled when there is no schedule, or when a derby is running that is not a quick race;
		// for example, a running quick race with a schedule leaves the button enabled.
		removeScheduleButton.disableProperty().bind(schedule.isNull()
				.or(mainGuiController.getGUI().getCore().derbyRunningProperty()
						.and(mainGuiController.getGUI().getCore().usingQuickRaceProperty().not())));

		// Create the schedule types
		for (ScheduleType type : ScheduleType.values()) {
			typeComboBox.getItems().add(type);
		}
		// NEON is the default because it is the only type the calculate switch below handles.
		typeComboBox.setValue(ScheduleType.NEON);
		// Show the track lane count
		IntegerProperty laneCountProperty = new SimpleIntegerProperty();
		laneCountProperty
				.bind(mainGuiController.getGUI().getCore().getSettings().track_lanecountProperty());
		calculateLanesLabel.textProperty().bind(laneCountProperty.asString());

		// Show or hide the desired rounds spinner
		typeComboBox.valueProperty().addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				// Types that do not support rounds hide the spinner's row, so its value is not
				// shown for them.
				if (typeComboBox.getValue().isRoundsSupported()) {
					// Show the desired rounds spinner
					calculateScheduleGridPane.showRow(desiredRoundsSpinner);
				} else {
					// Hide the desired rounds spinner
					calculateScheduleGridPane.hideRow(desiredRoundsSpinner);
				}
			}
		});
		// Make the spinner bigger
		desiredRoundsSpinner.getEditor().setPrefColumnCount(4);
		// The round count is limited to between 1 and Integer.MAX_VALUE, so it can never be zero
		// or negative.
		desiredRoundsSpinner
				.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE));

		// Bind the disable states
		calculateScheduleButton.disableProperty()
				.bind(mainGuiController.getGUI().getCore().derbyRunningProperty()
						.and(mainGuiController.getGUI().getCore().usingQuickRaceProperty().not()).or(calculating));

		// Bind the schedule
		scheduleView.initialize(mainGuiController.getGUI().getResourceBundle());
		// The view follows the same schedule as the labels, so clearing the derby schedule during
		// calculation also resets the view.
		scheduleView.scheduleProperty().bind(schedule);

		// The separator takes part in the layout only while there is no schedule; binding managed
		// as well as visible frees its space once a schedule exists.
		separator.visibleProperty().bind(schedule.isNull());
		separator.managedProperty().bind(schedule.isNull());
	}

	/**
	 * True from a calculate press until the task succeeds or the lane warning has been closed; it
	 * keeps the calculate button disabled in the meantime.
	 */
	private final BooleanProperty calculating = new SimpleBooleanProperty();

	@FXML
	private void onCalculateButtonPressed() {
		// This is set first so the button is disabled before any other work, which prevents a
		// second task from starting.
		calculating.set(true);

		// Indicate the progress has started
		scheduleView.setProgress(-1);

		// Exit the old schedule
		mainGuiController.getGUI().getCore().getDerby().setSchedule(null);

		// If a TooManyLanesException is thrown anywhere in this block, no thread is started and
		// the catch shows a warning instead.
		try {
			final ScheduleTask<? extends Schedule> task;
			switch (typeComboBox.getValue()) {
			case NEON:
				task = new NeonSchedule.NeonScheduleTask(desiredRoundsSpinner.getValue(),
						mainGuiController.getGUI().getCore().getDerby().getCars(),
						mainGuiController.getGUI().getCore().getSettings().getTrack_lanecount());
				break;
			// Any schedule type other than NEON fails here, before a task exists or a thread is
			// started.
			default:
				throw new ShouldNeverHappenException(
						typeComboBox.getValue() + " is not supported by the calculate button");
			}

			// A succeeded task has a result, so get returns it without blocking. The result is
			// stored in the derby, the progress binding is released so the view can be set
			// directly again, and calculating is cleared to re-enable the button.
			task.setOnSucceeded((event) -> Platform.runLater(() -> {
				try {
					mainGuiController.getGUI().getCore().getDerby().setSchedule(task.get());
				} catch (InterruptedException | ExecutionException e) {
					throw new ShouldNeverHappenException(e);
				}

				// Unbind progress and stop radial progresses
				scheduleView.progressProperty().unbind();
				// Show that it has completed
				calculating.set(false);
			}));

			// Bind the progress of the progress indicators
			scheduleView.progressProperty().bind(task.progressProperty());

			// Run the task
			new Thread(task).start();
		} catch (NeonSchedule.NeonScheduleTask.TooManyLanesException e) {
			// The title and text come from the GUI resource bundle under the lane-overflow keys.
			Alert laneOverflowAlert = new Alert(Alert.AlertType.WARNING);
			laneOverflowAlert.setTitle(mainGuiController.getGUI().getResourceBundle()
					.getString("ui.gui.schedule.laneoverflow.title"));
			laneOverflowAlert
					.setContentText(mainGuiController.getGUI().getResourceBundle().getString("ui.gui.schedule.laneoverflow"));
			laneOverflowAlert.showAndWait();

			// A progress of 1 hides the view's indicator, whose visibility is bound to progress
			// not being 1. This undoes the indeterminate -1 set at the start.
			scheduleView.setProgress(1);
			calculating.set(false);
		}
	}

	/**
	 * Clears the derby's schedule, the same call the calculate handler makes before starting; the
	 * button is disabled by the binding in initialize whenever this is not allowed.
	 */
	@FXML
	private void onRemoveScheduleButtonPressed() {
		// Remove the old schedule
		mainGuiController.getGUI().getCore().getDerby().setSchedule(null);
	}

	@FXML
	private ScheduleView scheduleView;
	@FXML
	private Separator separator;
	@FXML
	private BorderPane bottomBorderPane;

	/**
	 * A grid pane whose rows can be hidden; the summary labels' rows are shown and hidden through
	 * it.
	 */
	@FXML
	private HideableRowGridPane currentScheduleGridPane;

	@FXML
	private Label currentScheduleNoScheduleLabel;
	@FXML
	private Label currentScheduleLanesLabel;
	@FXML
	private Label currentScheduleRoundsLabel;
	@FXML
	private Label currentScheduleHeatsPerRoundLabel;
	@FXML
	private Label currentScheduleTotalHeatsLabel;

	@FXML
	private Button removeScheduleButton;

	/**
	 * Holds the type choice, the rounds spinner and the lane count; the spinner's row is hidden
	 * for types without rounds.
	 */
	@FXML
	private HideableRowGridPane calculateScheduleGridPane;

	@FXML
	private ChoiceBox<ScheduleType> typeComboBox;
	@FXML
	private ScrollSpinner<Integer> desiredRoundsSpinner;
	@FXML
	private Label calculateLanesLabel;
	@FXML
	private Button calculateScheduleButton;
}
