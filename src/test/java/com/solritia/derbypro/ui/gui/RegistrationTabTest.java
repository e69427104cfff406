/*
 * Tests the registration tab through its own fields and buttons. One test adds a group and then a
 * car in it, then switches on demo mode and adds more cars than it allows. Another edits a car's
 * group through the combo box in its table cell, then checks that the same cell can be edited
 * again once it shows a different car. The last checks the display text of a car that has only a
 * number. Every control is touched inside fx, so the work runs on the FX thread.
 */
package com.solritia.derbypro.ui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solritia.derbypro.core.Car;
import com.solritia.derbypro.core.Group;
import com.solritia.derbypro.main.DerbyPro;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class RegistrationTabTest extends GUITestBase {
	@Test
	void addsGroupAndCarAndStopsAtFiveInDemoMode() throws Exception {
		TextField groupName = node("registrationTab", "groupNameAddTextField");
		Button addGroup = node("registrationTab", "addGroupButton");
		TextField driver = node("registrationTab", "driverAddTextField");
		TextField name = node("registrationTab", "nameAddTextField");
		ComboBox<Group> group = node("registrationTab", "groupAddComboBox");
		Button add = node("registrationTab", "addButton");
		TableView<Car> cars = node("registrationTab", "carTableView");

		fx(() -> {
			groupName.setText("Tigers");
			addGroup.fire();
			// The group just added is the last combo box item.
			group.getSelectionModel().select(group.getItems().size() - 1);
			driver.setText("Sam");
			name.setText("Lightning");
			add.fire();
			return null;
		});

		Group tigers = fx(() -> core.getDerby().getGroups().get(core.getDerby().getGroups().size() - 1));
		assertEquals("Tigers", tigers.getName());
		Car car = fx(() -> cars.getItems().get(0));
		assertEquals("Sam", car.getDriver());
		assertEquals("Lightning", car.getName());
		// The first car entered gets number 1.
		assertEquals(1, car.getNumber());
		assertSame(tigers, car.getGroup());

		// demo mode: the sixth car is refused
		fx(() -> {
			// The demoMode field is private, so it is read by reflection, and its
			// ReadOnlyBooleanWrapper is set to true directly.
			java.lang.reflect.Field demoMode = DerbyPro.class.getDeclaredField("demoMode");
			demoMode.setAccessible(true);
			((ReadOnlyBooleanWrapper) demoMode.get(derbyPro)).set(true);
			// One car exists and five more adds are tried; the counts of 5 below show that the
			// sixth car and every add after it are refused, with the derby and the table agreeing.
			for (int i = 0; i < 5; i++) {
				driver.setText("Driver " + i);
				add.fire();
			}
			return null;
		});
		assertEquals(5, (int) fx(() -> core.getDerby().getCars().size()));
		assertEquals(5, (int) fx(() -> cars.getItems().size()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void groupCellEditsAgainWhenItShowsAnotherCar() throws Exception {
		TableView<Car> cars = node("registrationTab", "carTableView");
		Group wolves = new Group("Wolves");
		Car ann = fx(() -> {
			Group cubs = core.getDerby().getGroups().get(0);
			core.getDerby().getGroups().add(wolves);
			core.getDerby().getCars().add(new Car("Ann", "Comet", 1, cubs));
			core.getDerby().getCars().add(new Car("Ben", "Arrow", 2, cubs));
			// Layout creates the table cells, which the edit and the cell lookup below need.
			cars.layout();
			return core.getDerby().getCars().get(0);
		});
		// The fourth column is the group column.
		TableColumn<Car, ?> groupColumn = cars.getColumns().get(3);

		// Ann's group is changed in her group cell
		fx(() -> {
			cars.edit(0, groupColumn);
			// Only the cell being edited is changed, and its graphic is the group combo box.
			for (Node cell : cars.lookupAll(".table-cell")) {
				if (((TableCell<Car, ?>) cell).isEditing()) {
					((ComboBox<Group>) ((TableCell<Car, ?>) cell).getGraphic()).getSelectionModel().select(wolves);
				}
			}
			return null;
		});
		// Selecting in the combo box alone commits the new group to the car.
		assertSame(wolves, ann.getGroup());

		// Ann is removed, so the cell shows Ben, whose group is edited next: the edit stays open
		fx(() -> {
			// Removing the first car moves the second one into row 0, so the same cell now shows a
			// different car; a non-null editing cell shows the new edit stayed open.
			core.getDerby().getCars().remove(ann);
			cars.layout();
			cars.edit(0, groupColumn);
			return null;
		});
		assertNotNull(fx(cars::getEditingCell));
	}

	@Test
	void carWithOnlyANumberShowsItAndAnEmptyCarADash() throws Exception {
		Car car = new Car("", "", 7, null);
		// Worked example: with number 7 this display string yields "#7", and with number -1 and an
		// empty driver and name it yields "-".
		car.setDisplayString("#$#");
		assertEquals("#7", car.getDisplay());
		car.setNumber(-1);
		assertEquals("-", car.getDisplay());
	}
}
