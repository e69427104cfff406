/*
 * A schedule whose heats sit in one list grouped into rounds, where each RoundHeatHeat records its
 * round and its position within that round. The current heat and the per-round and round counts
 * are marked @JsonIgnore, so they are left out of the JSON.
 */
package com.solritia.derbypro.core.schedule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solritia.commons.ObservableList;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;

public abstract class RoundHeatSchedule extends Schedule {

	@Override
	@JsonIgnore
	public abstract RoundHeatHeat getCurrentHeat();

	@Override
	@JsonIgnore
	public abstract ReadOnlyObjectProperty<RoundHeatSchedule.RoundHeatHeat> currentHeatProperty();

	@JsonIgnore
	public abstract int getHeatCountPerRound();

	@JsonIgnore
	public abstract int getRoundCount();

	public abstract ObservableList<RoundHeatSchedule.RoundHeatHeat> getHeats();

	/**
	 * Round and heat numbers are zero-based as NeonScheduleTask assigns them. Their setters are
	 * package-private, so outside code sees only read-only views.
	 */
	public static class RoundHeatHeat extends Heat {

		private final ReadOnlyIntegerWrapper round = new ReadOnlyIntegerWrapper();
		private final ReadOnlyIntegerWrapper heat = new ReadOnlyIntegerWrapper();

		public int getRound() {
			return round.get();
		}

		void setRound(int round) {
			this.round.set(round);
		}

		public ReadOnlyIntegerProperty roundProperty() {
			return round.getReadOnlyProperty();
		}

		public int getHeat() {
			return heat.get();
		}

		void setHeat(int heat) {
			this.heat.set(heat);
		}

		public ReadOnlyIntegerProperty heatProperty() {
			return heat.getReadOnlyProperty();
		}
	}
}
