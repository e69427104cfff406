package com.solritia.derbypro.ui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritia.derbypro.core.Car;
import com.solritia.derbypro.core.schedule.NeonSchedule;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;

class DerbyManagementTabTest extends GUITestBase {
	@Test
	void quickRaceShowsManagementGrid() throws Exception {
		GridPane grid = node("derbyManagementTab", "runningGridPane");

		fx(() -> {
			MenuBar menuBar = (MenuBar) ((BorderPane) gui.getMainGUIStage().getScene().getRoot()).getTop();
			for (Menu menu : menuBar.getMenus()) {
				for (MenuItem item : menu.getItems()) {
					if ("startQuickRace".equals(item.getId())) {
						item.fire();
					}
				}
			}
			return null;
		});

		assertTrue(fx(core::isUsingQuickRace));
		assertTrue(fx(grid::isVisible));
		// one column per lane (2 by default): place, now, time, spacer, lane, on deck, in the hole
		assertEquals(2, (int) fx(() -> grid.getColumnConstraints().size()));
		assertEquals(14, (int) fx(() -> grid.getChildren().size()));
	}

	@Test
	void everyLaneShowsItsPlaceAfterAQuickRaceWithFewerLanes() throws Exception {
		GridPane grid = node("derbyManagementTab", "runningGridPane");

		// a 4-lane schedule, as a derby made on a 4-lane track brings, on the default 2-lane track;
		// the 2-lane quick race, and back
		fx(() -> {
			for (int i = 1; i <= 4; i++) {
				core.getDerby().getCars().add(new Car("Driver " + i, "Car " + i, i, core.getDerby().getGroups().get(0)));
			}
			NeonSchedule.NeonScheduleTask task = new NeonSchedule.NeonScheduleTask(1, core.getDerby().getCars(), 4);
			task.run();
			core.getDerby().setSchedule(task.get());
			core.setUsingQuickRace(true);
			core.setUsingQuickRace(false);
			return null;
		});

		// every lane of the heat shows its place once the times are in, lane 1 first
		fx(() -> {
			for (int lane = 0; lane < 4; lane++) {
				core.getRealSchedule().reportCar(lane, 3 + lane / 10.0);
			}
			return null;
		});
		for (int lane = 0; lane < 4; lane++) {
			int column = lane;
			Label place = fx(() -> {
				for (Node child : grid.getChildren()) {
					if (GridPane.getColumnIndex(child) == column && GridPane.getRowIndex(child) == 0) {
						return (Label) child;
					}
				}
				return null;
			});
			assertEquals(Integer.toString(lane + 1), fx(place::getText));
		}
	}
}
