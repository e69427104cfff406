/*
 * A Statistic tied to one lane position. NeonSchedule creates one for each lane index from 0 to
 * laneCount - 1 and adds to it that lane position's Lane from every heat.
 */
package com.solritia.derbypro.core.schedule;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class LaneStatistic extends Statistic {
	private final IntegerProperty laneIndex = new SimpleIntegerProperty();

	LaneStatistic(int lane) {
		setLaneIndex(lane);
	}

	public int getLaneIndex() {
		return laneIndex.get();
	}

	public void setLaneIndex(int laneIndex) {
		this.laneIndex.set(laneIndex);
	}

	public IntegerProperty laneIndexProperty() {
		return laneIndex;
	}
}
