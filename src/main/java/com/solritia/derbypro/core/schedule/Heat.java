/*
 * A heat is a list of lanes plus a finished flag. When serialized, each heat gets an integer
 * "@id", so later references to the same heat are written as that id.
 */
package com.solritia.derbypro.core.schedule;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.solritia.commons.ObservableList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
public class Heat {
	private final ObservableList<Lane> lanes = new ObservableList<Lane>();
	private final BooleanProperty finished = new SimpleBooleanProperty();

	/**
	 * Sets every lane's time back to NaN and marks the heat unfinished, so the heat can run again.
	 * The NaN writes arrive later on the JavaFX thread (see Lane.setTime).
	 */
	public void cancel() {
		getLanes().forEach(lane -> lane.setTime(Double.NaN));
		setFinished(false);
	}

	public ObservableList<Lane> getLanes() {
		return lanes;
	}

	public boolean isFinished() {
		return finished.get();
	}

	public void setFinished(boolean finished) {
		this.finished.set(finished);
	}

	public BooleanProperty finishedProperty() {
		return finished;
	}
}
