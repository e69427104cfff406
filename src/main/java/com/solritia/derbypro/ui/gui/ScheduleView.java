/*
 * Shows a derby schedule in one of four ways, chosen again each time the schedule or the progress
 * indicator's visibility changes. With no schedule it shows the progress indicator while progress
 * is not 1, and otherwise a no-content label. A NeonSchedule is shown as a table of heats with
 * round, heat and one column per lane, and a QuickRace as a single label joining the cars of the
 * current heat. Any other schedule type throws.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.ObservableList;
import com.solritia.commons.ShouldNeverHappenException;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.derbypro.core.Car;
import com.solritia.derbypro.core.schedule.Lane;
import com.solritia.derbypro.core.schedule.NeonSchedule;
import com.solritia.derbypro.core.schedule.QuickRace;
import com.solritia.derbypro.core.schedule.RoundHeatSchedule;
import com.solritia.derbypro.core.schedule.RoundHeatSchedule.RoundHeatHeat;
import com.solritia.derbypro.core.schedule.Schedule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

/**
 * A JavaFX control for displaying the {@link Schedule} of a derby.
 */
public class ScheduleView extends BorderPane {

	public ScheduleView() {
		super();
	}

	/**
	 * Must be called once, before a schedule is set, because it builds the fixed columns and
	 * registers the listener that fills the view.
	 */
	void initialize(ResourceBundle resourceBundle) {
		nothing.setText(resourceBundle.getString("ui.gui.schedule.nocontent"));

		// The indicator is visible unless progress is exactly 1, so -1 (indeterminate) and values
		// from 0 up to just below 1 all show it.
		progressIndicator.visibleProperty()
				.bind(progressIndicator.progressProperty().isEqualTo(1).not());

		TableColumn<RoundHeatHeat, Integer> roundColumn = new TableColumn<>(
				resourceBundle.getString("ui.gui.schedule.round"));
		roundColumn.setSortable(false);
		// Rounds and heats are zero-based, so 1 is added for display; round 0 shows as 1. The raw
		// cast is needed because add yields a Number binding, not an Integer value.
		roundColumn.setCellValueFactory((features) -> (ObservableValue) features.getValue().roundProperty().add(1));
		roundHeatTable.getColumns().add(roundColumn);

		TableColumn<RoundHeatHeat, Integer> heatColumn = new TableColumn<>(
				resourceBundle.getString("ui.gui.schedule.heat"));
		heatColumn.setSortable(false);
		heatColumn.setCellValueFactory((features) -> (ObservableValue) features.getValue().heatProperty().add(1));
		roundHeatTable.getColumns().add(heatColumn);

		// Create a list of the columns for the lane
		ObservableList<TableColumn<RoundHeatHeat, Car>> laneColumns = new ObservableList<>();
		// The lane columns are kept apart from the fixed columns; each addition or removal is
		// mirrored into the table, so new lane columns follow the round and heat columns.
		laneColumns.addListener((ListChangeListener<TableColumn<RoundHeatHeat, Car>>) c -> {
			while (c.next()) {
				if (c.wasAdded()) {
					roundHeatTable.getColumns().addAll(c.getAddedSubList());
				}
				if (c.wasRemoved()) {
					roundHeatTable.getColumns().removeAll(c.getRemoved());
				}
			}
		});

		CallNowChangeListener callNowChangeListener = new CallNowChangeListener() {
			@Override
			public void changed() {
				// Grab the schedule
				Schedule schedule = getSchedule();

				// Clear all the data
				roundHeatTable.setItems(null);
				// Lane columns are rebuilt for each schedule, so a schedule with fewer lanes
				// leaves no old columns behind.
				laneColumns.clear();

				// Reset so another content view can be offered
				setCenter(null);

				// The fallback to the no-content label happens only while the indicator is hidden,
				// that is, while progress is 1.
				if (schedule == null) {
					// If the progress indicator is visible then show it
					if (progressIndicator.isVisible()) {
						setCenter(progressIndicator);
					} else {
						setCenter(nothing);
					}
				} else if (schedule instanceof NeonSchedule) {
					// Create the lane columns
					for (int laneIndex = 0; laneIndex < schedule.getLaneCount(); laneIndex++) {
						// Create the column
						TableColumn<RoundHeatHeat, Car> laneColumn = new TableColumn<>(
								MessageFormat.format(resourceBundle.getString("ui.gui.schedule.lane"), laneIndex + 1));
						// Each lane column reads its lane by index from the heat's lane list; the
						// index is copied into an effectively final local for the lambda.
						laneColumn.setSortable(false);

						// Resolve the lane this focuses on
						int finalLaneIndex = laneIndex;
						laneColumn.setCellValueFactory(
								(features) -> features.getValue().getLanes().get(finalLaneIndex).carProperty());

						// Set the cell factory
						laneColumn.setCellFactory(column -> new CarTableCell());

						// Add the column
						laneColumns.add(laneColumn);
					}

					// Add the list of heats
					roundHeatTable.setItems(((RoundHeatSchedule) schedule).getHeats());
					// Add the table as the new view
					setCenter(roundHeatTable);
				} else if (schedule instanceof QuickRace) {
					// Create a part for each lane separated by :
					List<Object> concats = new ArrayList<>();
					// Each car's display text is followed by a colon, and the trailing colon is
					// removed after the loop; for three lanes this gives car1, ":", car2, ":",
					// car3.
					for (Lane lane : schedule.getCurrentHeat().getLanes()) {
						concats.add(lane.getCar().displayProperty());
						concats.add(":");
					}
					concats.remove(concats.size() - 1);
					// Because concat binds to the display properties, the label updates when a
					// car's display text changes, with no need to rebuild.
					quickRaceLabel.textProperty().bind(Bindings.concat(concats.toArray()));
					// Add the label as the new view
					setCenter(quickRaceLabel);
				} else {
					// Any schedule type other than NeonSchedule or QuickRace ends here, after the
					// view has already been cleared.
					throw new ShouldNeverHappenException(
							"Schedule of type " + schedule.getClass().getName() + " is not supported by ScheduleView");
				}
			}
		};

		// Add the call now change listeners
		scheduleProperty().addListener(callNowChangeListener);
		// Listening to visibility as well means a progress change to or from 1 while there is no
		// schedule swaps between the indicator and the no-content label.
		progressIndicator.visibleProperty().addListener(callNowChangeListener);
	}

	public Schedule getSchedule() {
		return schedule.get();
	}

	public void setSchedule(Schedule schedule) {
		this.schedule.set(schedule);
	}

	public ObjectProperty<Schedule> scheduleProperty() {
		return schedule;
	}

	public double getProgress() {
		return progressIndicator.getProgress();
	}

	public void setProgress(double progress) {
		progressIndicator.setProgress(progress);
	}

	public DoubleProperty progressProperty() {
		return progressIndicator.progressProperty();
	}

	private final ObjectProperty<Schedule> schedule = new SimpleObjectProperty<>();
	private final Label nothing = new Label();
	/**
	 * It starts at progress 1, so the indicator is hidden until progress is set to another value.
	 */
	private final ProgressIndicator progressIndicator = new ProgressIndicator(1);
	private final TableView<RoundHeatHeat> roundHeatTable = new TableView<>();
	private final Label quickRaceLabel = new Label();

	/**
	 * Shows a car by binding the cell's text to the car's display text. Empty cells unbind first,
	 * so a reused cell stops tracking the car it showed before.
	 */
	private class CarTableCell extends TableCell<RoundHeatHeat, Car> {
		@Override
		protected void updateItem(Car car, boolean empty) {
			super.updateItem(car, empty);
			if (empty) {
				textProperty().unbind();
				setText("");
			} else {
				textProperty().bind(car.displayProperty());
			}
		}
	}
}
