/*
 * Extends Statistic with the car it belongs to, fixed at construction, and an observable place
 * that can be set or bound later.
 */
package com.solritia.derbypro.core.schedule;

import com.solritia.derbypro.core.Car;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * The times of one car, with its place in the standings.
 */
public class LeaderboardStatistic extends Statistic {
	private final Car car;
	private final IntegerProperty place = new SimpleIntegerProperty();

	/**
	 * Package-private, so only the schedule package creates these.
	 */
	LeaderboardStatistic(Car car) {
		this.car = car;
	}

	public Car getCar() {
		return car;
	}

	public int getPlace() {
		return place.get();
	}

	public void setPlace(int place) {
		this.place.set(place);
	}

	/**
	 * Returns the property itself, so listeners see each setPlace.
	 */
	public IntegerProperty placeProperty() {
		return place;
	}
}
