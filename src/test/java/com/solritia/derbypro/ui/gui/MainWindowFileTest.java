package com.solritia.derbypro.ui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritia.derbypro.core.Car;
import com.solritia.derbypro.core.Group;

import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class MainWindowFileTest extends GUITestBase {
	@Test
	void savesNewsAndOpensDerby() throws Exception {
		TableView<Car> cars = node("registrationTab", "carTableView");
		Path file = Paths.get(System.getProperty("user.home"), "spring.derby");

		fx(() -> {
			Group wolves = new Group("Wolves");
			core.getDerby().getGroups().add(wolves);
			core.getDerby().getCars().add(new Car("Ann", "Comet", 7, wolves));
			core.getDerby().getCars().add(new Car("Ben", "Arrow", 8, wolves));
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
		assertEquals(0, (int) fx(() -> cars.getItems().size()));

		fx(() -> {
			core.loadDerby(file);
			return null;
		});
		fx(() -> null);
		assertEquals(2, (int) fx(() -> cars.getItems().size()));
		Car comet = fx(() -> cars.getItems().get(0));
		Car arrow = fx(() -> cars.getItems().get(1));
		assertEquals("Comet", comet.getName());
		assertEquals("Wolves", comet.getGroup().getName());
		assertSame(comet.getGroup(), arrow.getGroup());
		assertTrue(fx(() -> core.getDerby().getGroups().contains(comet.getGroup())));
		assertFalse(fx(() -> gui.getMainGUIStage().getTitle().startsWith("*")));
	}
}
