/*
 * Builds and runs a round-based race schedule. NeonScheduleTask fills the heat list round by
 * round, and a listener on that list keeps the per-lane statistics and per-car standings in step
 * with each add and remove. The current heat and the maximum postpone distance are bindings over
 * currentHeatIndex and the heats, so both follow index moves and list edits. Postponing removes a
 * heat and reinserts it further on; the listener recognizes such moved heats and leaves their
 * times and standings untouched. The lane count must be set before any heats are added, because
 * the listener looks up lane statistics by lane index.
 */
package com.solritia.derbypro.core.schedule;

import com.solritia.commons.ObservableList;
import com.solritia.commons.Toolbox;
import com.solritia.derbypro.core.Car;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;

public class NeonSchedule extends RoundHeatSchedule {

	/**
	 * Only finish() sets this; no other method here changes it.
	 */
	private final ReadOnlyBooleanWrapper finished = new ReadOnlyBooleanWrapper();
	private final ReadOnlyIntegerWrapper maxPostponeDistance = new ReadOnlyIntegerWrapper();
	private final ReadOnlyIntegerWrapper laneCount = new ReadOnlyIntegerWrapper();
	private final ObservableList<RoundHeatSchedule.RoundHeatHeat> heats = new ObservableList<RoundHeatSchedule.RoundHeatHeat>();
	private final IntegerProperty currentHeatIndex = new SimpleIntegerProperty(0);
	private final ReadOnlyObjectWrapper<RoundHeatSchedule.RoundHeatHeat> currentHeat = new ReadOnlyObjectWrapper<RoundHeatSchedule.RoundHeatHeat>();
	/**
	 * Standings entries are given an extractor over each entry's average, minimum and maximum time
	 * properties.
	 */
	private final ReadOnlyObjectWrapper<ObservableList<LeaderboardStatistic>> standings = new ReadOnlyObjectWrapper<ObservableList<LeaderboardStatistic>>(
			new ObservableList<LeaderboardStatistic>(s -> new javafx.beans.Observable[] { s.averageTimeProperty(), s.minimumTimeProperty(), s.maximumTimeProperty() }));
	private final ReadOnlyObjectWrapper<ObservableList<LaneStatistic>> laneStatistics = new ReadOnlyObjectWrapper<ObservableList<LaneStatistic>>(
			new ObservableList<LaneStatistic>());

	NeonSchedule() {
		// Yields the heat at currentHeatIndex, or null when the index is past the end or the list
		// is empty. Because the binding also depends on heats, a postpone that shifts another heat
		// into the current slot updates it too.
		currentHeat.bind(Bindings.createObjectBinding(() -> {
			if (getCurrentHeatIndex() >= 0 && getCurrentHeatIndex() < heats.size()) {
				return heats.get(getCurrentHeatIndex());
			}
			else {
				return null;
			}
		}, currentHeatIndex, heats));
		// Counts the positions left after the current heat. With 10 heats and index 3 this is 10 -
		// 3 - 1 = 6, and postponing by 6 moves the heat to the last slot.
		maxPostponeDistance.bind(
				Bindings.createIntegerBinding(() -> heats.size() - getCurrentHeatIndex() - 1, currentHeatIndexProperty(), heats));
		// Runs only when the value actually changes, and leaves exactly one LaneStatistic for each
		// lane index from 0 to laneCount - 1.
		laneCount.addListener((o, oldValue, newValue) -> {
			// Recreate all lane statistics
			getLaneStatistics().clear();
			for (int l = 0; l < getLaneCount(); l++) {
				LaneStatistic laneStatistic = new LaneStatistic(l);
				getLaneStatistics().add(laneStatistic);
			}
		});
		// Keeps heats seen in removal events across listener calls, so a later add event can tell
		// a moved heat from a new one. Postpone fires its removal and its addition as two separate
		// changes.
		List<RoundHeatSchedule.RoundHeatHeat> removed = new ArrayList<RoundHeatHeat>();
		heats.addListener((ListChangeListener<RoundHeatSchedule.RoundHeatHeat>) c -> {
			while (c.next()) {
				if (c.wasRemoved()) {
					removed.addAll(c.getRemoved());
					// A lane's position in its heat selects its LaneStatistic, and that statistic
					// drops the Lane; the standings are not touched here.
					c.getRemoved().forEach(heat -> heat.getLanes().forEach(lane -> {
						int laneIndex = heat.getLanes().indexOf(lane);
						getLaneStatistics().get(laneIndex).getTimes().remove(lane);
					}));
				}
				if (c.wasAdded()) {
					c.getAddedSubList().forEach(heat -> heat.getLanes().forEach(lane -> {
						int laneIndex = heat.getLanes().indexOf(lane);
						// Inserts the lane at its heat's current position in the schedule, so each
						// lane statistic's times follow heat order. This needs a LaneStatistic for
						// every lane position, which is why the lane count is set first.
						int heatIndex = heats.indexOf(heat);
						getLaneStatistics().get(laneIndex).getTimes().add(heatIndex, lane);
					}));

					// Heats that were only moved (removed and added again) keep their standings
					List<RoundHeatSchedule.RoundHeatHeat> added = new ArrayList<RoundHeatHeat>();
					added.addAll(c.getAddedSubList());

					List<RoundHeatSchedule.RoundHeatHeat> toRemove = new ArrayList<RoundHeatHeat>();

					// A heat found in both lists was moved. It is taken out of added and forgotten
					// in removed, so it is neither reset nor counted twice in the standings.
					removed.forEach(roundHeatHeat -> {
						if (added.remove(roundHeatHeat)) {
							toRemove.add(roundHeatHeat);
						}
					});

					removed.removeAll(toRemove);

					added.forEach(roundHeatHeat -> {
						// New heats that are not finished get their times cleared to NaN; finished
						// ones keep their recorded times.
						if (!roundHeatHeat.isFinished()) {
							roundHeatHeat.getLanes().forEach(lane -> lane.setTime(Double.NaN));
						}

						roundHeatHeat.getLanes().forEach(lane -> {
							// Finds the car's standings entry, or creates one the first time the
							// car appears, then adds this lane to it, so each car collects one
							// Lane per heat it races.
							LeaderboardStatistic leaderboardStatistic = Toolbox.findInList(getStandings(),
									LeaderboardStatistic::getCar, lane.getCar());
							if (leaderboardStatistic == null) {
								leaderboardStatistic = new LeaderboardStatistic(lane.getCar());
								getStandings().add(leaderboardStatistic);
							}
							leaderboardStatistic.getTimes().add(lane);
						});
					});
				}
			}
		});
	}

	public int getLaneCount() {
		return laneCountProperty().get();
	}

	private void setLaneCount(int laneCount) {
		this.laneCount.set(laneCount);
	}

	public ReadOnlyIntegerProperty laneCountProperty() {
		return laneCount.getReadOnlyProperty();
	}

	@Override
	public int getHeatCountPerRound() {
		// Takes the highest heat and round numbers of all heats, as a postponed heat can end up
		// last; needs at least one heat.
		return getHeats().stream().mapToInt(RoundHeatSchedule.RoundHeatHeat::getHeat).max().getAsInt() + 1;
	}

	@Override
	public int getRoundCount() {
		// Highest round number plus one. Like the heat count, it throws NoSuchElementException
		// when there are no heats.
		return getHeats().stream().mapToInt(RoundHeatSchedule.RoundHeatHeat::getRound).max().getAsInt() + 1;
	}

	public int getTotalHeatCount() {
		return totalHeatCountProperty().get();
	}

	public ReadOnlyIntegerProperty totalHeatCountProperty() {
		// Wraps the current size in a new property on each call, so the result is a snapshot and
		// does not follow later changes to the heat list.
		return new ReadOnlyIntegerWrapper(heats.size()).getReadOnlyProperty();
	}

	public RoundHeatSchedule.RoundHeatHeat getCurrentHeat() {
		return currentHeat.get();
	}

	public ReadOnlyObjectProperty<RoundHeatSchedule.RoundHeatHeat> currentHeatProperty() {
		return currentHeat.getReadOnlyProperty();
	}

	public ObservableList<RoundHeatSchedule.RoundHeatHeat> getHeats() {
		return heats;
	}

	private void setHeats(List<RoundHeatSchedule.RoundHeatHeat> heats) {
		// Appends rather than replaces, so the heats listener handles these heats like any other
		// addition.
		this.heats.addAll(heats);
	}

	@Override
	public int getCurrentHeatIndex() {
		return currentHeatIndex.get();
	}

	@Override
	public void setCurrentHeatIndex(int currentHeatIndex) {
		// Only negative values are rejected; an index at or past the end makes the current heat
		// null.
		if (currentHeatIndex < 0) {
			throw new IllegalArgumentException("Heat index cannot be smaller than 0: " + currentHeatIndex);
		}
		this.currentHeatIndex.set(currentHeatIndex);
	}

	public IntegerProperty currentHeatIndexProperty() {
		return currentHeatIndex;
	}

	@Override
	public boolean hasNextHeat() {
		// With 8 heats, index 7 gives 7 + 1 < 8, which is false, so there is no next heat.
		return getCurrentHeatIndex() + 1 < getHeats().size();
	}

	@Override
	public void nextHeat() {
		if (!hasNextHeat()) {
			throw new IllegalStateException("Out of heats");
		}
		setCurrentHeatIndex(getCurrentHeatIndex() + 1);
	}

	/**
	 * {@inheritDoc}
	 */
	public ReadOnlyBooleanProperty finishedProperty() {
		return finished.getReadOnlyProperty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFinished() {
		return finished.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finish() {
		finished.set(true);
	}

	@Override
	public void postpone(int distance) {
		// Removing first shrinks the list by one, so inserting at currentHeatIndex + distance
		// places the heat distance slots further on. With index 3 and distance 2, the heat ends at
		// index 5, and the heat that was at 4 moves to 3 and becomes current.
		RoundHeatSchedule.RoundHeatHeat heat = getCurrentHeat();
		heats.remove(heat);
		heats.add(getCurrentHeatIndex() + distance, heat);
		// java.util.Observable delivers notifyObservers only after setChanged, so both calls are
		// needed to tell the schedule's observers.
		setChanged();
		notifyObservers();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObservableList<LeaderboardStatistic> getStandings() {
		return standingsProperty().get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadOnlyObjectProperty<ObservableList<LeaderboardStatistic>> standingsProperty() {
		return standings.getReadOnlyProperty();
	}

	@Override
	public boolean isRegistrationDependant() {
		return registrationDependantProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty registrationDependantProperty() {
		// A constant true, returned in a new read-only property on every call;
		// postponeSupportedProperty works the same way.
		return new ReadOnlyBooleanWrapper(true).getReadOnlyProperty();
	}

	@Override
	public boolean isPostponeSupported() {
		return postponeSupportedProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty postponeSupportedProperty() {
		return new ReadOnlyBooleanWrapper(true).getReadOnlyProperty();
	}

	@Override
	public int getMaxPostponeDistance() {
		return maxPostponeDistanceProperty().get();
	}

	@Override
	public ReadOnlyIntegerProperty maxPostponeDistanceProperty() {
		return maxPostponeDistance;
	}

	@Override
	public ObservableList<LaneStatistic> getLaneStatistics() {
		return laneStatistics.get();
	}

	@Override
	public ReadOnlyObjectProperty<ObservableList<LaneStatistic>> laneStatisticsProperty() {
		return laneStatistics.getReadOnlyProperty();
	}

	@Override
	public void reportCar(int lane, double time) {
		// lane is a position in the current heat's lanes. With no current heat, getCurrentHeat()
		// returns null and this throws NullPointerException. The time is stored through
		// Lane.setTime, so it appears later on the JavaFX thread.
		if (lane >= getCurrentHeat().getLanes().size()) {
			throw new IllegalArgumentException("That lane is not supported by this schedule: " + lane);
		}
		getCurrentHeat().getLanes().get(lane).setTime(time);
	}

	/**
	 * Generates the schedule as a JavaFX Task. Each round holds one heat per car, and cars are
	 * rotated into lanes with a stride that grows with the round number.
	 */
	public static class NeonScheduleTask extends ScheduleTask<NeonSchedule> {
		private final int roundCount;

		private final List<Car> cars = new ArrayList<Car>();
		private final int laneCount;

		public NeonScheduleTask(int roundCount, List<Car> cars, int laneCount)
				throws TooManyLanesException {
			this.roundCount = roundCount;
			this.cars.addAll(cars);
			this.laneCount = laneCount;
			// With at least as many cars as lanes, a heat that still has open lanes always has
			// some car not yet in it, so the search in call() ends; fewer cars than lanes is
			// rejected here.
			if (cars.size() < laneCount) {
				throw new TooManyLanesException();
			}
		}

		@Override
		protected NeonSchedule call() {
			NeonSchedule schedule = new NeonSchedule();
			// The lane count is set before any heats, so its listener has already created the lane
			// statistics that the heats listener indexes into.
			schedule.laneCount.set(laneCount);
			int heatCount = cars.size();

			for (int roundIndex = 0; roundIndex < roundCount; roundIndex++) {
				RoundHeatHeat[] round = new RoundHeatHeat[heatCount];

				for (int heatIndex = 0; heatIndex < heatCount; heatIndex++) {
					List<Car> carsInThisHeat = new ArrayList<Car>(laneCount);

					int offset = 0;
					for (int laneIndex = 0; laneIndex < laneCount; laneIndex++) {
						Car newCar;
						do {
							// Picks car (heatIndex + laneIndex * (roundIndex + 1) + offset) mod
							// heatCount and raises offset past cars already in the heat; the
							// offset carries over to later lanes. Example with 4 cars, 3 lanes,
							// round 1, heat 0: lanes 0 and 1 take cars 0 and 2. Lane 2 computes 4
							// mod 4 = 0, a repeat, so offset becomes 1 and lane 2 takes car 1.
							newCar = cars.get((heatIndex + laneIndex + (laneIndex * roundIndex) + offset) % heatCount);
							if (carsInThisHeat.contains(newCar)) {
								offset++;
							}
						} while (carsInThisHeat.contains(newCar));
						carsInThisHeat.add(newCar);
					}

					RoundHeatHeat heat = new RoundHeatHeat();
					heat.setRound(roundIndex);
					for (int i = 0; i < carsInThisHeat.size(); i++) {
						Lane lane = new Lane();
						lane.setCar(carsInThisHeat.get(i));
						heat.getLanes().add(lane);
					}
					round[heatIndex] = heat;
					// Progress counts heats built overall. Heat 2 of round 1, with 4 heats per
					// round, reports 1 * 4 + 2 + 1 = 7 out of roundCount * 4.
					updateProgress(roundIndex * heatCount + heatIndex + 1, roundCount * heatCount);
				}

				// Shuffle the order of the heats within each round
				Toolbox.shuffleArray(round);

				for (int i = 0; i < round.length; i++) {
					// Heat numbers are assigned after the shuffle, so each records the heat's
					// position within its round.
					round[i].setHeat(i);
				}

				// Adding a whole round fires the heats listener, which fills in the lane
				// statistics and standings.
				schedule.getHeats().addAll(round);
			}
			return schedule;
		}
		
		public class TooManyLanesException extends Exception {
			TooManyLanesException() {
				super("There are more lanes than there are cars");
			}
		}
	}
}
