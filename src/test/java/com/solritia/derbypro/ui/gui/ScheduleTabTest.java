/*
 * Adds four cars, sets the rounds spinner to 2 and presses the calculate button. FX.await then
 * waits until a schedule exists and the view's center is a TableView, since both appear only after
 * calculating ends. Last it checks the heat count, the table's rows and columns, and the summary
 * label.
 */
package com.solritia.derbypro.ui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solritia.derbypro.FX;
import com.solritia.derbypro.core.Car;
import com.solritia.derbypro.core.schedule.NeonSchedule;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class ScheduleTabTest extends GUITestBase {
	@Test
	void calculatesScheduleAndShowsItsRows() throws Exception {
		Spinner<Integer> rounds = node("scheduleTab", "desiredRoundsSpinner");
		Button calculate = node("scheduleTab", "calculateScheduleButton");
		ScheduleView scheduleView = node("scheduleTab", "scheduleView");

		fx(() -> {
			for (int i = 1; i <= 4; i++) {
				core.getDerby().getCars().add(new Car("Driver " + i, "Car " + i, i, core.getDerby().getGroups().get(0)));
			}
			rounds.getValueFactory().setValue(2);
			calculate.fire();
			return null;
		});
		FX.await(() -> core.getRealSchedule() != null && scheduleView.getCenter() instanceof TableView);

		NeonSchedule schedule = (NeonSchedule) fx(core::getRealSchedule);
		TableView<?> table = (TableView<?>) fx(scheduleView::getCenter);
		// one heat per car and round; round, heat and one column per lane (2 lanes by default)
		assertEquals(8, schedule.getTotalHeatCount());
		assertEquals(8, (int) fx(() -> table.getItems().size()));
		assertEquals(4, (int) fx(() -> table.getColumns().size()));
		// its row of the summary shows once there is a schedule
		Label totalHeats = node("scheduleTab", "currentScheduleTotalHeatsLabel");
		assertEquals("8", fx(totalHeats::getText));
	}
}
