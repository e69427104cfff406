/*
 * Walks one derby through new, edit, save as, new and open, and after each step checks the
 * registration table, the leading "*" changed mark in the window title, and the schedule view.
 * After opening it checks that the loaded cars, groups and schedule refer to one another's objects
 * rather than to separate copies. Each step runs in its own fx call, so the FX thread handles
 * queued updates between them. Last, an observer added to the opened derby must be told exactly
 * once when the derby's title setting is edited.
 */
package com.solritia.derbypro.ui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritia.derbypro.core.Car;
import com.solritia.derbypro.core.Group;
import com.solritia.derbypro.core.schedule.NeonSchedule;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class MainWindowFileTest extends GUITestBase {
	@Test
	void savesNewsAndOpensDerby() throws Exception {
		TableView<Car> cars = node("registrationTab", "carTableView");
		Button add = node("registrationTab", "addButton");
		ScheduleView scheduleView = node("scheduleTab", "scheduleView");
		Path file = Paths.get(System.getProperty("user.home"), "spring.derby");

		// New on the empty starting derby: registration follows the new derby and its default group
		fx(() -> {
			core.newDerby();
			return null;
		});
		fx(() -> {
			add.fire();
			return null;
		});
		// One press of the add button gives exactly one row.
		assertEquals(1, (int) fx(() -> cars.getItems().size()));

		fx(() -> {
			core.getDerby().getCars().clear();
			Group wolves = new Group("Wolves");
			core.getDerby().getGroups().add(wolves);
			core.getDerby().getCars().add(new Car("Ann", "Comet", 7, wolves));
			core.getDerby().getCars().add(new Car("Ben", "Arrow", 8, wolves));
			core.getDerby().getCars().add(new Car("Cal", "Blaze", 9, wolves));
			// Worked number: 3 cars on 2 lanes in 1 round give 6 lane slots, which is 3 heats, as
			// checked after loading.
			NeonSchedule.NeonScheduleTask task = new NeonSchedule.NeonScheduleTask(1, core.getDerby().getCars(), 2);
			task.run();
			core.getDerby().setSchedule(task.get());
			return null;
		});
		assertTrue(fx(() -> gui.getMainGUIStage().getTitle().startsWith("*")));

		fx(() -> {
			core.saveDerbyAs(file);
			return null;
		});
		assertFalse(fx(core::isChanged));

		fx(() -> {
			core.newDerby();
			return null;
		});
		// An empty call that returns only once the FX thread reaches it, so whatever newDerby
		// queued is done before the table is read.
		fx(() -> null);
		assertEquals(0, (int) fx(() -> cars.getItems().size()));

		fx(() -> {
			core.loadDerby(file);
			return null;
		});
		fx(() -> null);
		assertEquals(3, (int) fx(() -> cars.getItems().size()));
		Car comet = fx(() -> cars.getItems().get(0));
		Car arrow = fx(() -> cars.getItems().get(1));
		assertEquals("Comet", comet.getName());
		assertEquals("Wolves", comet.getGroup().getName());
		// Both loaded cars must share one Group object, and the next line checks that this object
		// is the one held in the derby's group list.
		assertSame(comet.getGroup(), arrow.getGroup());
		assertTrue(fx(() -> core.getDerby().getGroups().contains(comet.getGroup())));
		assertFalse(fx(() -> gui.getMainGUIStage().getTitle().startsWith("*")));

		NeonSchedule schedule = (NeonSchedule) fx(core::getRealSchedule);
		assertEquals(3, schedule.getHeats().size());
		// The schedule's first car must be found among the derby's own cars.
		assertTrue(fx(() -> core.getDerby().getCars().contains(schedule.getHeats().get(0).getLanes().get(0).getCar())));
		assertEquals(3, (int) fx(() -> ((TableView<?>) scheduleView.getCenter()).getItems().size()));

		// the opened derby follows the edits of its own settings
		List<Object> changes = new ArrayList<>();
		fx(() -> {
			core.getDerby().addObserver((derby, argument) -> changes.add(derby));
			core.getDerby().getSettings().setGeneral_derbytitle("Spring Derby");
			return null;
		});
		// Exactly one notification, whose source is the opened derby.
		assertEquals(List.of(core.getDerby()), changes);
	}
}
