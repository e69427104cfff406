/*
 * One lane of a heat, pairing a car with its measured time; a time of NaN means no time has been
 * recorded yet.
 */
package com.solritia.derbypro.core.schedule;

import com.solritia.derbypro.core.Car;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

public class Lane implements Timeable {
	private final ObjectProperty<Car> car = new SimpleObjectProperty<Car>();
	private final DoubleProperty time = new SimpleDoubleProperty(Double.NaN);

	public Car getCar() {
		return car.get();
	}

	public void setCar(Car car) {
		this.car.set(car);
	}

	public ObjectProperty<Car> carProperty() {
		return car;
	}

	@Override
	public double getTime() {
		return time.get();
	}

	@Override
	public void setTime(double time) {
		// The write is queued with Platform.runLater onto the JavaFX application thread, so the
		// JavaFX toolkit must be running. Listeners on timeProperty run on that thread, and
		// getTime called right after this may still return the old value.
		Platform.runLater(() -> this.time.set(time));
	}

	@Override
	public DoubleProperty timeProperty() {
		return time;
	}
}
