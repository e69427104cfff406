/*
 * Shows the real schedule's standings in a table, passing them through a group filter, a sorted
 * list that renumbers places, a text filter and a second sorted list before they reach the table.
 * The two filtered lists are kept in fields so the group check box and the filter text can swap
 * their predicates, and both are null while no schedule exists. Double-clicking a row selects that
 * car on the registration tab, and a bold warning appears whenever the table is not sorted by
 * ascending average time first.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.ObservableList;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.derbypro.core.Car;
import com.solritia.derbypro.core.Derby;
import com.solritia.derbypro.core.Group;
import com.solritia.derbypro.core.schedule.LeaderboardStatistic;
import com.solritia.derbypro.core.schedule.Schedule;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.controlsfx.control.CheckComboBox;
import org.fxmisc.easybind.EasyBind;

public class StandingsTabController {

	@FXML
	private TextField filterTextField;
	@FXML
	private TableView<LeaderboardStatistic> standingsTableView;
	@FXML
	private TableColumn<LeaderboardStatistic, Integer> placeColumn;
	@FXML
	private TableColumn<LeaderboardStatistic, Car> carColumn;
	@FXML
	private TableColumn<LeaderboardStatistic, Double> averageColumn;
	@FXML
	private TableColumn<LeaderboardStatistic, Double> minimumColumn;
	@FXML
	private TableColumn<LeaderboardStatistic, Double> maximumColumn;
	@FXML
	private CheckComboBox groupsToShow;
	@FXML
	private Label incorrectSortingSchemeWarning;

	/**
	 * Group filter over the schedule's standings; null while there is no schedule, so the check
	 * listener returns early.
	 */
	private FilteredList filteredStandingsGroups;
	/**
	 * Text filter over the renumbered, sorted standings; null while there is no schedule, so the
	 * text listener returns early.
	 */
	private FilteredList filteredStandingsFilter;

	/**
	 * Dereferences every injected field, so it must run after FXML loading has filled them.
	 */
	void initialize(GUI gui) {

		placeColumn.setCellValueFactory(new PropertyValueFactory<>("place"));

		carColumn.setCellValueFactory(new PropertyValueFactory<>("car"));
		// Cells bind to the car's display text, so a rename shows without rebuilding the row.
		carColumn.setCellFactory(param -> new CarTableCell());
		carColumn.setPrefWidth(200);

		averageColumn.setCellValueFactory(new PropertyValueFactory<>("averageTime"));
		averageColumn.setCellFactory(param -> new TimeTableCell());

		minimumColumn.setCellValueFactory(new PropertyValueFactory<>("minimumTime"));
		minimumColumn.setCellFactory(param -> new TimeTableCell());

		maximumColumn.setCellValueFactory(new PropertyValueFactory<>("maximumTime"));
		maximumColumn.setCellFactory(param -> new TimeTableCell());

		standingsTableView.setRowFactory(tv -> {
            TableRow<LeaderboardStatistic> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Empty rows hold no item, so they are skipped; a single click does nothing.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                	LeaderboardStatistic rowData = row.getItem();
                	gui.getMainGUIController().getRegistrationTabController().select(rowData.getCar());
                }
            });
            return row ;
        });

		// With the column's default ascending sort type, the table starts sorted by lowest average
		// time first, the scheme the warning label accepts.
		standingsTableView.getSortOrder().add(averageColumn);



		// automatically populate groups checkcombobox
		// and bind group changes
		EasyBind.select(gui.getCore().derbyProperty()).selectObject(Derby::groupsProperty)
			.addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				ObservableList<Group> groups = gui.getCore().getDerby().getGroups();
				// The check box items now mirror the derby's groups and follow their additions and
				// removals.
				Bindings.bindContent(groupsToShow.getItems(), groups);
				// Every group starts checked, so all standings show until the user unchecks some.
				groupsToShow.getItems().forEach(o -> groupsToShow.getCheckModel().check(o));
				// groups added later, like a new derby's default group, are checked too
				groups.addListener((ListChangeListener<Group>) c -> groupsToShow.getItems().forEach(o -> groupsToShow.getCheckModel().check(o)));
			}
		});


		// when a new schedule is put in the core, populate the standings table with the new schedule's standings.
		EasyBind.select(gui.getCore().realScheduleProperty()).selectObject(Schedule::standingsProperty)
			.addListener(new CallNowChangeListener() {
				@Override
				public void changed() {
					// With no schedule, both lists are dropped so the group and text listeners do
					// nothing, and the table is emptied. Its empty items are a SortedList bound to
					// its comparator too, as the table clears its sort order for any other items.
					if(gui.getCore().getRealSchedule() == null) {
						filteredStandingsGroups = null;
						filteredStandingsFilter = null;
						SortedList<LeaderboardStatistic> noStandings = new SortedList<>(FXCollections.observableArrayList());
						noStandings.comparatorProperty().bind(standingsTableView.comparatorProperty());
						standingsTableView.setItems(noStandings);
						return;
					}

					ObservableList<LeaderboardStatistic> standings = gui.getCore().getRealSchedule().getStandings();
					filteredStandingsGroups = new FilteredList(standings, getPredicateGroups());
					SortedList<LeaderboardStatistic> sortedList = new SortedList<>(filteredStandingsGroups);
					// get sorted, then recalculate places. A reverse sort of the schedule will show reverse places
					sortedList.addListener((ListChangeListener<LeaderboardStatistic>) c -> {
						sortedList.forEach(leaderboardStatistic -> {
							leaderboardStatistic.setPlace(sortedList.indexOf(leaderboardStatistic) +1);
						});
					});
					sortedList.comparatorProperty().bind(standingsTableView.comparatorProperty());
					// The text filter sits after the renumbering, so a search only hides rows and
					// can leave visible places such as 2 and 5.
					filteredStandingsFilter = new FilteredList(sortedList, getPredicateFilter());
					SortedList<LeaderboardStatistic> almostUselessSortedList = new SortedList<>(filteredStandingsFilter);

					// This outer list takes the table's comparator too, so rows keep the same
					// order as the inner list they come from.
					almostUselessSortedList.comparatorProperty().bind(standingsTableView.comparatorProperty());
					standingsTableView.setItems(almostUselessSortedList);
				}
			});


		groupsToShow.getCheckModel().getCheckedIndices().addListener((ListChangeListener<Integer>)c -> {
			if(filteredStandingsGroups == null)
				return;
			// A fresh predicate object is needed because FilteredList refilters only when its
			// predicate property changes; the predicate reads the check state at test time.
			filteredStandingsGroups.setPredicate(getPredicateGroups());
		});

		filterTextField.textProperty().addListener((observable) -> {
			if(filteredStandingsFilter == null)
				return;
			// As for groups, a new predicate instance makes the filter re-test every row against
			// the current text.
			filteredStandingsFilter.setPredicate(getPredicateFilter());
		});

		incorrectSortingSchemeWarning.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, 
                Font.getDefault().getSize()));
		// Visible when the average column sorts descending, or when it is not first in the sort
		// order, including when it has been taken out of it (index -1).
		incorrectSortingSchemeWarning.visibleProperty().bind(
			averageColumn.sortTypeProperty().isNotEqualTo(TableColumn.SortType.ASCENDING)
			.or(Bindings.createBooleanBinding(
					() -> {
						return standingsTableView.getSortOrder().indexOf(averageColumn) != 0;
					},
					standingsTableView.getSortOrder()
				)
			)
		);
		// Tying managed to visible lets the hidden label give up its layout space.
		incorrectSortingSchemeWarning.managedProperty().bind(incorrectSortingSchemeWarning.visibleProperty());

	}
	/**
	 * A standing passes only if its car's group is among the check box items and is checked, so
	 * cars of a group missing from the box are hidden.
	 */
	private Predicate<LeaderboardStatistic> getPredicateGroups() {
		return carStatistic -> {
			return groupsToShow.getItems().contains(carStatistic.getCar().getGroup()) 
				&& groupsToShow.getCheckModel().isChecked(carStatistic.getCar().getGroup());
		};
	}
	/**
	 * Null or empty text passes every standing. Otherwise a standing matches, ignoring case, when
	 * driver, car name or group name contains the text, or when the car number equals the text
	 * read as an integer: for "12", car 12 matches, and so does a car named "Car 120". Text that
	 * is not an integer skips the number test.
	 */
	private Predicate<LeaderboardStatistic> getPredicateFilter() {
		return carStatistic -> {
			String newFilter = filterTextField.getText();
			
			if(newFilter != null && !newFilter.isEmpty()){
				if(carStatistic.getCar().getDriver().toLowerCase().contains(newFilter.toLowerCase())){
					return true;
				}else if(carStatistic.getCar().getName().toLowerCase().contains(newFilter.toLowerCase())){
					return true;
				}else{
					try{
						if(carStatistic.getCar().getNumber() == Integer.parseInt(newFilter.toLowerCase()))
							return true;
					}catch(NumberFormatException e){}
					return carStatistic.getCar().getGroup().getName().toLowerCase().contains(newFilter.toLowerCase());
				}
			}
			
			return true;
			
		};
	}

	/**
	 * Shows a car through its display property; cells are reused, so an empty cell unbinds before
	 * clearing its text, and binding a new car replaces the earlier binding.
	 */
	private class CarTableCell extends TableCell<LeaderboardStatistic, Car>{
		@Override
		protected void updateItem(Car car, boolean empty) {
			super.updateItem(car, empty);
			
			if(empty) {
				textProperty().unbind();
				setText("");
			} else {
				textProperty().bind(car.displayProperty());
			}
		}
	}
}
