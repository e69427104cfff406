/*
 * Checks the standings tab, the car times table and the two charts of the statistics tab after a
 * full race. Each test first calls race, which adds three cars, sets a one-round schedule on two
 * lanes, reports both lanes of each heat and steps to the next heat until none is left. Because
 * every time is derived from the car number and the lane, every expected place, time and point
 * count can be worked out by hand.
 */
package com.solritia.derbypro.ui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritia.derbypro.core.Car;
import com.solritia.derbypro.core.schedule.Lane;
import com.solritia.derbypro.core.schedule.LeaderboardStatistic;
import com.solritia.derbypro.core.schedule.NeonSchedule;
import com.solritia.derbypro.core.schedule.Schedule;

import java.util.List;

import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class StandingsTabTest extends GUITestBase {
	/**
	 * Three cars race a one-round schedule on two lanes; car n runs in 4 - n/10 seconds on the
	 * first lane and a hundredth slower on the second, so car 3 is fastest.
	 */
	private void race() throws Exception {
		fx(() -> {
			for (int i = 1; i <= 3; i++) {
				core.getDerby().getCars().add(new Car("Driver " + i, "Car " + i, i, core.getDerby().getGroups().get(0)));
			}
			NeonSchedule.NeonScheduleTask task = new NeonSchedule.NeonScheduleTask(1, core.getDerby().getCars(), 2);
			task.run();
			NeonSchedule schedule = task.get();
			core.getDerby().setSchedule(schedule);
			// The current heat is reported before hasNextHeat is checked, so the last heat gets
			// its times too.
			while (true) {
				for (int lane = 0; lane < 2; lane++) {
					Lane heatLane = schedule.getCurrentHeat().getLanes().get(lane);
					// Worked number: car 3 on the second lane runs 4 - 0.3 + 0.01 = 3.71 seconds.
					schedule.reportCar(lane, 4 - heatLane.getCar().getNumber() / 10.0 + lane / 100.0);
				}
				if (!schedule.hasNextHeat()) {
					break;
				}
				schedule.nextHeat();
			}
			return null;
		});
	}

	@Test
	void standingsListCarsInPlaceOrder() throws Exception {
		TableView<LeaderboardStatistic> standings = node("standingsTab", "standingsTableView");
		race();

		assertEquals(3, (int) fx(() -> standings.getItems().size()));
		for (int row = 0; row < 3; row++) {
			int finalRow = row;
			LeaderboardStatistic statistic = fx(() -> standings.getItems().get(finalRow));
			assertEquals(row + 1, statistic.getPlace());
			// Car 3 runs 3.70 and 3.71, car 2 runs 3.80 and 3.81, and car 1 runs 3.90 and 3.91, so
			// rows 0 to 2 hold cars 3, 2 and 1.
			assertEquals(3 - row, statistic.getCar().getNumber());
		}
	}

	@Test
	void statisticsCarTimesShowEachCarsTimes() throws Exception {
		TableView<LeaderboardStatistic> carTimes = node("statisticsTab", "carTimes");
		race();

		fx(() -> {
			assertEquals(3, carTimes.getItems().size());
			for (int row = 0; row < 3; row++) {
				Car car = carTimes.getItems().get(row).getCar();
				assertEquals(car.getDisplay(), carTimes.getColumns().get(0).getCellData(row));
				// each car ran once on each lane: average, minimum, maximum
				double time = 4 - car.getNumber() / 10.0;
				// Worked number: car 1 has 3.9 and 3.91, giving an average of 3.905, a minimum of
				// 3.9 and a maximum of 3.91; the 1e-9 tolerance covers floating-point error in
				// these sums.
				assertEquals(time + 0.005, (double) carTimes.getColumns().get(1).getCellData(row), 1e-9);
				assertEquals(time, (double) carTimes.getColumns().get(2).getCellData(row), 1e-9);
				assertEquals(time + 0.01, (double) carTimes.getColumns().get(3).getCellData(row), 1e-9);
			}
			return null;
		});
	}

	@Test
	void statisticsChartsShowTheTimesOfAScheduleSetAgain() throws Exception {
		LineChart<Integer, Double> laneChart = node("statisticsTab", "laneChart");
		LineChart<Integer, Double> carChart = node("statisticsTab", "carChart");
		race();

		// the raced schedule comes back, as an opened derby brings it, with its times recorded
		fx(() -> {
			Schedule schedule = core.getRealSchedule();
			// Clearing the schedule and setting the same one again makes the charts build their
			// data from the times already recorded in it.
			core.getDerby().setSchedule(null);
			core.getDerby().setSchedule(schedule);
			assertEquals(2, laneChart.getData().size());
			assertEquals(3, carChart.getData().size());
			for (LineChart<Integer, Double> chart : List.of(laneChart, carChart)) {
				for (XYChart.Series<Integer, Double> series : chart.getData()) {
					// three heats on each lane, two heats for each car
					assertEquals(chart == laneChart ? 3 : 2, series.getData().size());
					for (XYChart.Data<Integer, Double> time : series.getData()) {
						// The slowest time is 3.91 and the fastest is 3.70, so any point at 3.6 or
						// below, such as an empty time, fails the check.
						assertTrue(time.getYValue() > 3.6, series.getName());
					}
				}
			}
			return null;
		});
	}
}
