/*
 * Fills the statistics tab from the core's real schedule. One listener builds the two line charts:
 * each lane statistic and each standings entry becomes a series whose points are its times, with x
 * the time's position in its list and y the time, NaN drawn as 0. Two more listeners give the lane
 * and car tables SortedLists over the schedule's lane statistics and standings, ordered by the
 * tables' own comparators. With no schedule the charts are cleared and both tables get empty
 * lists.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.ObservableList;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.commons.ui.gui.javafx.ConverterList;
import com.solritia.derbypro.core.schedule.LaneStatistic;
import com.solritia.derbypro.core.schedule.LeaderboardStatistic;
import com.solritia.derbypro.core.schedule.Schedule;
import com.solritia.derbypro.core.schedule.Timeable;

import java.text.MessageFormat;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.fxmisc.easybind.EasyBind;

/**
 * Controller for the statistics tab: lane and car time charts plus the lane and car times tables.
 */
public class StatisticsTabController {

	private GUI gui;
	@FXML
	private LineChart<Integer, Double> laneChart;
	@FXML
	private TableView<LaneStatistic> laneTimes;
	@FXML
	private TableColumn<LaneStatistic, Integer> laneColumn;
	@FXML
	private TableColumn<LaneStatistic, Double> laneAverageColumn;
	@FXML
	private TableColumn<LaneStatistic, Double> laneMinimumColumn;
	@FXML
	private TableColumn<LaneStatistic, Double> laneMaximumColumn;
	@FXML
	private LineChart<Integer, Double> carChart;
	@FXML
	private TableView<LeaderboardStatistic> carTimes;
	@FXML
	private TableColumn<LeaderboardStatistic, String> carColumn;
	@FXML
	private TableColumn<LeaderboardStatistic, Double> carAverageColumn;
	@FXML
	private TableColumn<LeaderboardStatistic, Double> carMinimumColumn;
	@FXML
	private TableColumn<LeaderboardStatistic, Double> carMaximumColumn;

	void initialize(GUI gui) {
		this.gui = gui;

		// lane graph
		gui.getCore().realScheduleProperty().addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				Schedule realSchedule = gui.getCore().getRealSchedule();
				if(realSchedule == null){
					laneChart.getData().clear();
					carChart.getData().clear();
					return;
				}
				// Chart data mirrors a converted view of the lane statistics, one series per lane.
				Bindings.bindContent(laneChart.getData(), 
					new ConverterList<LaneStatistic, XYChart.Series<Integer,Double>>(
						gui.getCore().getRealSchedule().getLaneStatistics(), laneStatistic -> {
						XYChart.Series<Integer, Double> laneSeries = new XYChart.Series<>();
						// The legend numbers lanes from one, so lane index 0 is shown as lane 1.
						laneSeries.setName(MessageFormat.format(
							gui.getResourceBundle().getString("ui.gui.statistics.lane.chart.legend.lane"),
							laneStatistic.getLaneIndex() + 1
						));

						// Turns each time entry of this lane into a chart point.
						ConverterList<Timeable, XYChart.Data<Integer, Double>> dataConverter = new ConverterList<>();
						dataConverter.setConverter(timeable -> {
							XYChart.Data<Integer, Double> timeData = new XYChart.Data<>();
							// x is the time's position in the lane's times, so the third time in
							// the list sits at x 2.
							timeData.setXValue(laneStatistic.getTimes().indexOf(timeable));

							// On a reorder, a point whose timeable is still in the list and now
							// sits at one of the permuted positions takes that position as its new
							// x, keeping x in step with the list order; each point adds its own
							// listener to the shared converter.
							dataConverter.addListener((ListChangeListener<XYChart.Data<Integer, Double>>)c -> {
								while (c.next()) {
									if (c.wasPermutated()) {
										for (int i = c.getFrom(); i < c.getTo(); i++) {
											if(laneStatistic.getTimes().contains(timeable) 
												&& laneStatistic.getTimes().indexOf(timeable) == c.getPermutation(i)){
												timeData.setXValue(laneStatistic.getTimes().indexOf(timeable));

											}
										}
									}
								}
							});

							ChangeListener<Number> timeListener = (observable, oldValue, newValue) -> {
								// A NaN time is plotted at 0.00, so the series keeps a point for
								// it.
								if(Double.isNaN(newValue.doubleValue())){
									timeData.setYValue(0.00);
								}else{
									timeData.setYValue(newValue.doubleValue());
								}
							};
							timeable.timeProperty().addListener(timeListener);
							// Every point starts at the time already recorded and follows the time
							// property from then on.
							timeListener.changed(timeable.timeProperty(), null, timeable.getTime());
							return timeData;
						});
						dataConverter.setWrappedList(laneStatistic.getTimes());
						// The series holds the converted points and follows the converter's
						// changes.
						Bindings.bindContent(laneSeries.getData(), dataConverter);
						return laneSeries;
					}
				));
				// car graph
				Bindings.bindContent(carChart.getData(), new ConverterList<LeaderboardStatistic, XYChart.Series<Integer, Double>>(gui.getCore().getRealSchedule().getStandings(), leaderboardStatistic -> {
					XYChart.Series<Integer, Double> carSeries = new XYChart.Series();
					// The legend name is rebuilt whenever the car's display text changes.
					carSeries.nameProperty().bind(
						Bindings.createStringBinding(
							() -> MessageFormat.format(
								gui.getResourceBundle().getString("ui.gui.statistics.car.chart.legend.car"),
								leaderboardStatistic.getCar().getDisplay()
							), 
							leaderboardStatistic.getCar().displayProperty()
						)
					);

					ConverterList<Timeable, XYChart.Data<Integer, Double>> dataConverter = new ConverterList<>();
					dataConverter.setConverter(timeable -> {
						XYChart.Data<Integer, Double> timeData = new XYChart.Data<>();
						// As for lanes, x is the time's index within this car's times.
						timeData.setXValue(leaderboardStatistic.getTimes().indexOf(timeable));

						dataConverter.addListener((ListChangeListener<XYChart.Data<Integer, Double>>)c -> {
							while (c.next()) {
								if (c.wasPermutated()) {
									for (int i = c.getFrom(); i < c.getTo(); i++) {
										if(leaderboardStatistic.getTimes().contains(timeable) && leaderboardStatistic.getTimes().indexOf(timeable) == c.getPermutation(i)){
											timeData.setXValue(leaderboardStatistic.getTimes().indexOf(timeable));

										}
									}
								}
							}
						});

						ChangeListener<Number> timeListener = (observable, oldValue, newValue) -> {
							if(Double.isNaN(newValue.doubleValue())){
								timeData.setYValue(0.00);
							}else{
								timeData.setYValue(newValue.doubleValue());
							}
						};
						timeable.timeProperty().addListener(timeListener);
						timeListener.changed(timeable.timeProperty(), null, timeable.getTime());
						return timeData;
					});
					dataConverter.setWrappedList(leaderboardStatistic.getTimes());
					Bindings.bindContent(carSeries.getData(), dataConverter);
					return carSeries;
				}));
			}
		});


		// lane times
		EasyBind.select(gui.getCore().realScheduleProperty()).selectObject(Schedule::laneStatisticsProperty)
			.addListener(new CallNowChangeListener() {
				@Override
				public void changed() {
					if (gui.getCore().getRealSchedule() == null) {
						// An empty list keeps the table's headers but shows no rows.
						laneTimes.setItems(FXCollections.emptyObservableList());
						return;
					}
					ObservableList<LaneStatistic> laneStatistics = gui.getCore().getRealSchedule().getLaneStatistics();
					SortedList<LaneStatistic> sortedLaneStatistics = new SortedList<>(laneStatistics);

					laneTimes.setItems(sortedLaneStatistics);
					// Binding the comparator lets header clicks reorder the wrapper while the
					// schedule's own list keeps its order.
					sortedLaneStatistics.comparatorProperty().bind(laneTimes.comparatorProperty());
				}
			});

		// The zero-based lane index plus one is the lane number shown; the raw cast lets the
		// numeric binding feed the Integer column.
		laneColumn.setCellValueFactory(cellData-> (ObservableValue) cellData.getValue().laneIndexProperty().add(1));

		laneAverageColumn.setCellValueFactory(new PropertyValueFactory<>("averageTime"));
		laneAverageColumn.setCellFactory(param -> new TimeTableCell());

		laneMinimumColumn.setCellValueFactory(new PropertyValueFactory<>("minimumTime"));
		laneMinimumColumn.setCellFactory(param -> new TimeTableCell());

		laneMaximumColumn.setCellValueFactory(new PropertyValueFactory<>("maximumTime"));
		laneMaximumColumn.setCellFactory(param -> new TimeTableCell());

		// car times, one row for each car in the standings
		EasyBind.select(gui.getCore().realScheduleProperty()).selectObject(Schedule::standingsProperty)
			.addListener(new CallNowChangeListener() {
				@Override
				public void changed() {
					if (gui.getCore().getRealSchedule() == null) {
						carTimes.setItems(FXCollections.emptyObservableList());
						return;
					}
					// A wrapper separate from the standings tab's lists, so sorting here does not
					// reorder that tab's table.
					SortedList<LeaderboardStatistic> sortedStandings = new SortedList<>(gui.getCore().getRealSchedule().getStandings());

					carTimes.setItems(sortedStandings);
					// Same comparator binding as the lane table, so header clicks sort the car
					// rows.
					sortedStandings.comparatorProperty().bind(carTimes.comparatorProperty());
				}
			});

		// The car's display text, as the standings tab shows it
		carColumn.setCellValueFactory(cellData -> cellData.getValue().getCar().displayProperty());

		carAverageColumn.setCellValueFactory(new PropertyValueFactory<>("averageTime"));
		carAverageColumn.setCellFactory(param -> new TimeTableCell());

		carMinimumColumn.setCellValueFactory(new PropertyValueFactory<>("minimumTime"));
		carMinimumColumn.setCellFactory(param -> new TimeTableCell());

		carMaximumColumn.setCellValueFactory(new PropertyValueFactory<>("maximumTime"));
		carMaximumColumn.setCellFactory(param -> new TimeTableCell());
	}

}
