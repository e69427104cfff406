package com.solritia.derbypro.core;

import com.solritia.commons.ObservableList;
import com.solritia.derbypro.core.schedule.Schedule;

import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.util.Callback;

import org.fxmisc.easybind.EasyBind;

/**
 * Holds one derby's settings, groups, cars and schedule as JavaFX properties. As a
 * java.util.Observable, it notifies its observers whenever any of these changes. The group and car
 * lists carry extractors, so a field edit on an item arrives as a list update and counts as a
 * change. The settings object is watched through its own observer, which moves to the new object
 * when settings are replaced.
 */
public class Derby extends Observable {
	private final SimpleObjectProperty<DerbySettings> settings = new SimpleObjectProperty<>(new DerbySettings());
	
	/**
	 * The extractor makes a group rename fire an update on this list, which the constructor's
	 * listener turns into a change notification.
	 */
	private final ReadOnlyObjectWrapper<ObservableList<Group>> groups = new ReadOnlyObjectWrapper<>(new ObservableList<Group>(group -> new javafx.beans.Observable[] {
		group.nameProperty()
	}));
	private final ReadOnlyObjectWrapper<ObservableList<Car>> cars = new ReadOnlyObjectWrapper<>(new ObservableList<Car>(carExtractor()));
	
	private final SimpleObjectProperty<Schedule> schedule = new SimpleObjectProperty<Schedule>();
	
	/**
	 * Package-private, so Derby instances are created inside this package.
	 */
	Derby() {
		// Listeners are attached to the fixed list objects; the setters below add into these same
		// lists for that reason.
		getCars().addListener((ListChangeListener<Car>) change -> changed());
		getGroups().addListener((ListChangeListener<Group>) change -> changed());
		scheduleProperty().addListener((observable, oldValue, newValue) -> changed());
		// Settings set in place of the first ones, as opening a derby file does, are a change, and
		// their own edits are followed from then on.
		Observer settingsObserver = (o, argument) -> changed();
		getSettings().addObserver(settingsObserver);
		settingsProperty().addListener((observable, oldValue, newValue) -> {
			oldValue.deleteObserver(settingsObserver);
			newValue.addObserver(settingsObserver);
			changed();
		});
		
		// Deferred to the JavaFX thread, which must already be running. Groups added before the
		// queued task runs, for example through setGroups, keep the "Default" group from being
		// added.
		Platform.runLater(() -> {
			if(getGroups().isEmpty()) {
				getGroups().add(new Group("Default"));
			}
		});
	}
	
	/**
	 * Covers each car field the display binding uses, including the name of the car's current
	 * group. Renaming a group therefore also updates every car list row in it.
	 */
	private static Callback<Car, javafx.beans.Observable[]> carExtractor() {
		return car -> new javafx.beans.Observable[] {car.driverProperty(), car.nameProperty(), car.numberProperty(), car.groupProperty(), EasyBind.select(car.groupProperty()).selectObject(Group::nameProperty)};
	}
	
	public ObjectProperty<Schedule> scheduleProperty() {
		return schedule;
	}
	
	public ObservableList<Car> getCars() {
		return cars.get();
	}
	/**
	 * Appends to the existing list rather than swapping it, so listeners stay attached and any
	 * cars already present remain.
	 */
	private void setCars(ObservableList<Car> cars) {
		getCars().addAll(cars);
	}
	public ReadOnlyProperty<ObservableList<Car>> carsProperty() {
		return cars.getReadOnlyProperty();
	}

	public ObjectProperty<DerbySettings> settingsProperty() {
		return settings;
	}
	
	public DerbySettings getSettings() {
		return settings.get();
	}
	
	public void setSettings(DerbySettings settings) {
		this.settings.set(settings);
	}
	
	/**
	 * notifyObservers does nothing unless the changed flag is set first. It clears the flag after
	 * notifying.
	 */
	private void changed() {
		setChanged();
		notifyObservers();
	}

	public Schedule getSchedule() {
		return schedule.get();
	}

	public void setSchedule(Schedule schedule) {
		this.schedule.set(schedule);
	}

	public ObservableList<Group> getGroups() {
		return groups.get();
	}
	private void setGroups(ObservableList<Group> groups) {
		getGroups().addAll(groups);
	}
	public ReadOnlyObjectProperty<ObservableList<Group>> groupsProperty() {
		return groups.getReadOnlyProperty();
	}
}
