/*
 * A free-running race with one reusable heat of placeholder cars. There is no heat list, no
 * standings and no lane statistics, and moving to the next heat just clears the same heat for
 * another run. QuickRaceTask builds the heat and sets the lane count, and after that the schedule
 * only takes reported times. Operations that need a real schedule throw
 * UnsupportedOperationException.
 */
package com.solritia.derbypro.core.schedule;

import com.solritia.commons.ObservableList;
import com.solritia.derbypro.core.Car;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleIntegerProperty;

public class QuickRace extends Schedule {
	
	/**
	 * Not linked to currentHeat: changing the index leaves the single heat current.
	 */
	private final IntegerProperty currentHeatIndex = new SimpleIntegerProperty(0);
	private final ReadOnlyObjectWrapper<Heat> currentHeat = new ReadOnlyObjectWrapper<Heat>();
	/**
	 * Nothing in this class sets it, so isFinished stays false.
	 */
	private final ReadOnlyBooleanWrapper finished = new ReadOnlyBooleanWrapper();
	private final ReadOnlyIntegerWrapper laneCount = new ReadOnlyIntegerWrapper();
	
	@Override
	public int getCurrentHeatIndex() {
		return currentHeatIndexProperty().get();
	}
	
	@Override
	public void setCurrentHeatIndex(int currentHeatIndex) {
		currentHeatIndexProperty().set(currentHeatIndex);
	}
	
	public IntegerProperty currentHeatIndexProperty() {
		return currentHeatIndex;
	}
	
	@Override
	public Heat getCurrentHeat() {
		return currentHeatProperty().get();
	}
	
	@Override
	public ReadOnlyObjectProperty<Heat> currentHeatProperty() {
		return currentHeat.getReadOnlyProperty();
	}
	
	@Override
	public int getLaneCount() {
		return laneCountProperty().get();
	}
	
	@Override
	public ReadOnlyIntegerProperty laneCountProperty() {
		return laneCount.getReadOnlyProperty();
	}
	
	@Override
	public int getTotalHeatCount() {
		return totalHeatCountProperty().get();
	}
	
	@Override
	public ReadOnlyIntegerProperty totalHeatCountProperty() {
		// Always one, returned in a new property on each call.
		return new ReadOnlyIntegerWrapper(1).getReadOnlyProperty();
	}
	
	@Override
	public boolean hasNextHeat() {
		// Always true. nextHeat never runs out because it cancels the one heat, clearing its times
		// to NaN and its finished flag, so the same cars race again.
		return true;
	}
	
	@Override
	public void nextHeat() {
		getCurrentHeat().cancel();
	}
	
	@Override
	public ReadOnlyBooleanProperty finishedProperty() {
		return finished.getReadOnlyProperty();
	}
	
	@Override
	public boolean isFinished() {
		return finishedProperty().get();
	}
	
	@Override
	public void finish() {
		throw new UnsupportedOperationException("A quick race can never finish");
	}
	
	@Override
	public void postpone(int distance) {
		throw new UnsupportedOperationException("A quick race cannot postpone races");
	}
	
	@Override
	public ObservableList<LeaderboardStatistic> getStandings() {
		// Delegates to standingsProperty(), so this also throws UnsupportedOperationException;
		// getLaneStatistics does the same.
		return standingsProperty().get();
	}
	
	@Override
	public ReadOnlyObjectProperty<ObservableList<LeaderboardStatistic>> standingsProperty() {
		throw new UnsupportedOperationException("A quick race cannot have standings");
	}
	
	@Override
	public ObservableList<LaneStatistic> getLaneStatistics() {
		return laneStatisticsProperty().get();
	}
	
	@Override
	public ReadOnlyObjectProperty<ObservableList<LaneStatistic>> laneStatisticsProperty() {
		throw new UnsupportedOperationException("A quick race cannot have lane statistics");
	}
	
	@Override
	public boolean isRegistrationDependant() {
		return registrationDependantProperty().get();
	}
	
	@Override
	public ReadOnlyBooleanProperty registrationDependantProperty() {
		return new ReadOnlyBooleanWrapper(false).getReadOnlyProperty();
	}
	
	@Override
	public boolean isPostponeSupported() {
		return postponeSupportedProperty().get();
	}
	
	@Override
	public ReadOnlyBooleanProperty postponeSupportedProperty() {
		return new ReadOnlyBooleanWrapper(false).getReadOnlyProperty();
	}
	
	@Override
	public int getMaxPostponeDistance() {
		return maxPostponeDistanceProperty().get();
	}
	
	@Override
	public ReadOnlyIntegerProperty maxPostponeDistanceProperty() {
		return new ReadOnlyIntegerWrapper(0).getReadOnlyProperty();
	}

	@Override
	public void reportCar(int lane, double time) {
		// lane is a position in the single heat's lanes, from 0 to laneCount - 1. The time arrives
		// through Lane.setTime on the JavaFX thread.
		getCurrentHeat().getLanes().get(lane).setTime(time);
	}

	/**
	 * Builds the quick race in one step as a JavaFX Task and reports full progress when done.
	 */
	public static class QuickRaceTask extends ScheduleTask<QuickRace> {

		private final int laneCount;
	
		public QuickRaceTask(int laneCount) {
			this.laneCount = laneCount;
		}
		
		@Override
		protected QuickRace call() throws Exception {
			
			QuickRace quickRace = new QuickRace();
			Heat heat = new Heat();
			for(int i = 0; i < laneCount; i++) {
				Lane lane = new Lane();
				Car car = new Car();
				// Drivers are numbered from 1, so lane 0 holds "Car 1".
				car.setDriver("Car " + (i+1));
				car.setDisplayString("$d");
				lane.setCar(car);
				heat.getLanes().add(lane);
			}
			// The heat and lane count are written directly into the private wrappers, because the
			// schedule exposes only read-only views of them.
			quickRace.currentHeat.set(heat);
			quickRace.laneCount.set(laneCount);
			
			updateProgress(1L, 1L);
			
			return quickRace;
		}
	}
}
