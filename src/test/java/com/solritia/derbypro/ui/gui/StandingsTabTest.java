package com.solritia.derbypro.ui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solritia.derbypro.core.Car;
import com.solritia.derbypro.core.schedule.Lane;
import com.solritia.derbypro.core.schedule.LeaderboardStatistic;
import com.solritia.derbypro.core.schedule.NeonSchedule;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class StandingsTabTest extends GUITestBase {
	@Test
	void standingsListCarsInPlaceOrder() throws Exception {
		TableView<LeaderboardStatistic> standings = node("standingsTab", "standingsTableView");

		fx(() -> {
			for (int i = 1; i <= 3; i++) {
				core.getDerby().getCars().add(new Car("Driver " + i, "Car " + i, i, core.getDerby().getGroups().get(0)));
			}
			NeonSchedule.NeonScheduleTask task = new NeonSchedule.NeonScheduleTask(1, core.getDerby().getCars(), 2);
			task.run();
			NeonSchedule schedule = task.get();
			core.getDerby().setSchedule(schedule);
			// car n always runs in 4 - n/10 seconds, so car 3 is fastest
			while (true) {
				for (int lane = 0; lane < 2; lane++) {
					Lane heatLane = schedule.getCurrentHeat().getLanes().get(lane);
					schedule.reportCar(lane, 4 - heatLane.getCar().getNumber() / 10.0);
				}
				if (!schedule.hasNextHeat()) {
					break;
				}
				schedule.nextHeat();
			}
			return null;
		});

		assertEquals(3, (int) fx(() -> standings.getItems().size()));
		for (int row = 0; row < 3; row++) {
			int finalRow = row;
			LeaderboardStatistic statistic = fx(() -> standings.getItems().get(finalRow));
			assertEquals(row + 1, statistic.getPlace());
			assertEquals(3 - row, statistic.getCar().getNumber());
		}
	}
}
