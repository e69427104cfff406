/*
 * Models one car entry, with driver, name, number and group kept as JavaFX properties so that
 * lists and views can follow edits. A bound display string is built from the user-set template in
 * displayString by replacing the $d, $n, $# and $g placeholders with the current field values.
 * Both constructors install the same binding before any field is set, so the value is live from
 * the start.
 */
package com.solritia.derbypro.core;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.fxmisc.easybind.EasyBind;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
public class Car {
	/**
	 * Literal placeholders the display binding swaps for driver, name, number and group name. They
	 * are plain text matches, not patterns.
	 */
	private final static String DRIVER_KEY = "$d";
	private final static String NAME_KEY = "$n";
	private final static String NUMBER_KEY = "$#";
	private final static String GROUP_KEY = "$g";

	private final SimpleStringProperty driver = new SimpleStringProperty("");
	private final SimpleStringProperty name = new SimpleStringProperty("");
	/**
	 * The display treats -1 as "no number". The property itself starts at 0, so a car made with
	 * the no-arg constructor shows its number as 0.
	 */
	private final SimpleIntegerProperty number = new SimpleIntegerProperty();
	private final SimpleObjectProperty<Group> group = new SimpleObjectProperty<>();

	@JsonIgnore
	private final SimpleStringProperty display = new SimpleStringProperty();
	@JsonIgnore
	private final SimpleStringProperty displayString = new SimpleStringProperty("");
	
	public Car() {
		super();

		// The dependency list makes the binding recompute when the template, any field or the
		// group changes. The EasyBind selection also follows the name of whichever group is
		// current, so renaming a group updates every car in it.
		display.bind(Bindings.createStringBinding(() -> {
			String ret;
			// A dash appears only when all four fields are blank. A blank template with any field
			// set gives an empty string.
			if (getDriver().isEmpty() && getName().isEmpty() && (getNumber() == -1) && (getGroup() == null)) {
				ret = "-";
			} else {
				ret = getDisplayString();
				// Replacements run in this order on the growing result. If a driver's text itself
				// contains "$n", the next step replaces it too. Example: template "$# - $n",
				// number 7, name "Blue" gives "7 - Blue".
				ret = ret.replace(DRIVER_KEY, getDriver());
				ret = ret.replace(NAME_KEY, getName());
				ret = ret.replace(NUMBER_KEY, getNumber() == -1 ? "" : Integer.toString(getNumber()));
				ret = ret.replace(GROUP_KEY, getGroup() == null ? "" : getGroup().getName());
			}
			return ret;
		}, displayString, driverProperty(), nameProperty(), numberProperty(), groupProperty(), EasyBind.select(groupProperty()).selectObject(Group::nameProperty)));
	}
	
	public Car(String driver, String name, int number, Group group) {
		super();

		display.bind(Bindings.createStringBinding(() -> {
			String ret;
			if (getDriver().isEmpty() && getName().isEmpty() && (getNumber() == -1) && (getGroup() == null)) {
				ret = "-";
			} else {
				ret = getDisplayString();
				ret = ret.replace(DRIVER_KEY, getDriver());
				ret = ret.replace(NAME_KEY, getName());
				ret = ret.replace(NUMBER_KEY, getNumber() == -1 ? "" : Integer.toString(getNumber()));
				ret = ret.replace(GROUP_KEY, getGroup() == null ? "" : getGroup().getName());
			}
			return ret;
		}, displayString, driverProperty(), nameProperty(), numberProperty(), groupProperty(), EasyBind.select(groupProperty()).selectObject(Group::nameProperty)));
		
		// Setting the fields after the bind fires the binding once per setter. Passing -1 or a
		// null group leaves that placeholder empty.
		setDriver(driver);
		setName(name);
		setNumber(number);
		setGroup(group);
	}

	public String getDriver() {
		return driver.get();
	}

	public void setDriver(String driver) {
		this.driver.set(driver);
	}

	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public int getNumber() {
		return number.get();
	}

	public void setNumber(int number) {
		this.number.set(number);
	}

	public Group getGroup() {
		return group.get();
	}

	public void setGroup(Group group) {
		this.group.set(group);
	}

	public StringProperty driverProperty() {
		return driver;
	}

	public StringProperty nameProperty() {
		return name;
	}

	public IntegerProperty numberProperty() {
		return number;
	}

	public ObjectProperty<Group> groupProperty() {
		return group;
	}

	public String getDisplay() {
		return display.get();
	}

	public StringProperty displayProperty() {
		return display;
	}

	public String getDisplayString() {
		return displayString.get();
	}

	public void setDisplayString(String displayString) {
		this.displayString.set(displayString);
	}

	public StringProperty displayStringProperty() {
		return displayString;
	}
}
