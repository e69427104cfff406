/*
 * The common contract for race schedules: the current heat and its index, moving to the next heat,
 * postponing, reporting lane times, finishing, and standings and lane statistics. Each value is
 * exposed as a JavaFX property next to its plain getter. The class extends java.util.Observable,
 * so schedules can also notify plain observers. Jackson writes the concrete type's name under
 * "type", and NEON, for NeonSchedule, is the only registered name.
 */
package com.solritia.derbypro.core.schedule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solritia.commons.ObservableList;

import java.util.Observable;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = NeonSchedule.class, name = "NEON") })
public abstract class Schedule extends Observable {
	public abstract int getCurrentHeatIndex();

	public abstract void setCurrentHeatIndex(int currentHeatIndex);

	public abstract IntegerProperty currentHeatIndexProperty();

	public abstract int getLaneCount();

	public abstract ReadOnlyIntegerProperty laneCountProperty();

	public abstract ReadOnlyBooleanProperty finishedProperty();

	public abstract boolean isFinished();

	public abstract void finish();

	public abstract void postpone(int distance);

	// Getters marked @JsonIgnore are left out of the JSON that Jackson writes, while their
	// property methods stay public for binding.
	@JsonIgnore
	public abstract boolean isRegistrationDependant();

	public abstract ReadOnlyBooleanProperty registrationDependantProperty();

	@JsonIgnore
	public abstract boolean isPostponeSupported();

	public abstract ReadOnlyBooleanProperty postponeSupportedProperty();

	@JsonIgnore
	public abstract int getMaxPostponeDistance();

	public abstract ReadOnlyIntegerProperty maxPostponeDistanceProperty();

	@JsonIgnore
	public abstract ObservableList<LeaderboardStatistic> getStandings();
	
	public abstract ReadOnlyObjectProperty<ObservableList<LeaderboardStatistic>> standingsProperty();

	@JsonIgnore
	public abstract ObservableList<LaneStatistic> getLaneStatistics();
	
	public abstract ReadOnlyObjectProperty<ObservableList<LaneStatistic>> laneStatisticsProperty();

	@JsonIgnore
	public abstract int getTotalHeatCount();

	public abstract ReadOnlyIntegerProperty totalHeatCountProperty();

	@JsonIgnore
	public abstract boolean hasNextHeat();

	public abstract void nextHeat();

	@JsonIgnore
	public abstract Heat getCurrentHeat();
	
	// The wildcard lets subclasses narrow the heat type, as RoundHeatSchedule does with
	// RoundHeatHeat.
	public abstract ReadOnlyObjectProperty<? extends Heat> currentHeatProperty();
	
	// lane is a position within the current heat's lanes, and time is the value stored for that
	// lane.
	public abstract void reportCar(int lane, double time);
}
