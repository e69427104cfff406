package com.solritia.derbypro.ui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
