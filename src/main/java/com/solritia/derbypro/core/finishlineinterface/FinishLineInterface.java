/*
 * Serves as the base for finish-line hardware links: it holds connected, ready, gate-open and
 * lane-count state as JavaFX properties and forwards hardware events to registered handlers.
 * Subclasses call the protected setters and event methods from any thread, and each one posts its
 * work with Platform.runLater, so property changes and handler calls happen on the JavaFX
 * application thread. Raw device output can be copied to every stream in the consoles list through
 * writeConsole. shutdown clears the connection state.
 */
package com.solritia.derbypro.core.finishlineinterface;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;

public abstract class FinishLineInterface {
	private final List<OutputStream> consoles = new ArrayList<>();

	private final BooleanProperty allowRun = new SimpleBooleanProperty();
	private final ReadOnlyBooleanWrapper connected = new ReadOnlyBooleanWrapper();
	private final ReadOnlyBooleanWrapper ready = new ReadOnlyBooleanWrapper();
	private final ReadOnlyBooleanWrapper gateOpen = new ReadOnlyBooleanWrapper();
	/**
	 * -1 is the value before any count is set and again after shutdown.
	 */
	private final ReadOnlyIntegerWrapper laneCount = new ReadOnlyIntegerWrapper(-1);

	/**
	 * Each handler is null until set, and the event methods call it without a null check, so it
	 * must be set before a subclass fires that event.
	 */
	private EventHandler<Event> onCarsReleased;
	private EventHandler<ActionEvent> onHeatFinish;
	private EventHandler<CarFinishEvent> onCarFinish;
	private EventHandler<Event> onHeatFucked;

	public void stop() {
		shutdown();
	}

	/**
	 * The resets are posted with runLater, so the getters keep returning the old values until the
	 * JavaFX thread has run them.
	 */
	public void shutdown() {
		setConnected(false);
		setReady(false);
		setLaneCount(-1);
	}

	public abstract void checkLaneCount();

	public abstract void cancelHeat();

	public boolean isAllowRun() {
		return allowRun.get();
	}

	public void setAllowRun(boolean allowRun) {
		this.allowRun.set(allowRun);
	}

	public BooleanProperty allowRunProperty() {
		return this.allowRun;
	}

	public int getLaneCount() {
		// Reads the property directly with no thread hop, so it sees only setter calls whose
		// posted updates have already run.
		return laneCountProperty().get();
	}

	protected void setLaneCount(int laneCount) {
		Platform.runLater(() -> this.laneCount.set(laneCount));
	}

	public ReadOnlyIntegerProperty laneCountProperty() {
		return this.laneCount;
	}

	public boolean isConnected() {
		return connected.get();
	}

	protected void setConnected(boolean connected) {
		Platform.runLater(() -> this.connected.set(connected));
	}

	public ReadOnlyBooleanProperty connectedProperty() {
		return this.connected.getReadOnlyProperty();
	}

	public boolean isGateOpen() {
		return gateOpenProperty().get();
	}

	protected void setGateOpen(boolean gateOpen) {
		Platform.runLater(() -> this.gateOpen.set(gateOpen));
	}

	public ReadOnlyBooleanProperty gateOpenProperty() {
		return this.gateOpen.getReadOnlyProperty();
	}

	public boolean isReady() {
		return ready.get();
	}

	protected void setReady(boolean ready) {
		Platform.runLater(() -> this.ready.set(ready));
	}

	/**
	 * Unlike connectedProperty and gateOpenProperty, this returns the writable wrapper itself, so
	 * callers can change ready.
	 */
	public BooleanProperty readyProperty() {
		return this.ready;
	}

	protected void fuckHeat() {
		// The handler receives null rather than an event object.
		Platform.runLater(() -> getOnHeatFucked().handle(null));
	}

	public EventHandler<Event> getOnHeatFucked() {
		return onHeatFucked;
	}

	public FinishLineInterface setOnHeatFucked(EventHandler<Event> onHeatFucked) {
		this.onHeatFucked = onHeatFucked;
		return this;
	}

	protected final void carsReleased() {
		Platform.runLater(() -> getOnCarsReleased().handle(null));
	}

	public EventHandler<Event> getOnCarsReleased() {
		return onCarsReleased;
	}

	public FinishLineInterface setOnCarsReleased(EventHandler<Event> onCarsReleased) {
		this.onCarsReleased = onCarsReleased;
		return this;
	}

	protected final void heatFinished() {
		// A fresh ActionEvent is passed on each call.
		Platform.runLater(() -> getOnHeatFinish().handle(new ActionEvent()));
	}

	public EventHandler<ActionEvent> getOnHeatFinish() {
		return onHeatFinish;
	}

	public void setOnHeatFinish(EventHandler<ActionEvent> onHeatFinish) {
		this.onHeatFinish = onHeatFinish;
	}

	protected final void carFinish(int carLane, double carTime) {
		// Lane and time are captured when the call is posted: carFinish(2, 3.456) later delivers a
		// CarFinishEvent with lane 2 and time 3.456.
		Platform.runLater(() -> getOnCarFinish().handle(new CarFinishEvent(carLane, carTime)));
	}

	public EventHandler<CarFinishEvent> getOnCarFinish() {
		return onCarFinish;
	}

	public void setOnCarFinish(EventHandler<CarFinishEvent> onCarFinish) {
		this.onCarFinish = onCarFinish;
	}

	/**
	 * Returns the list held by this object, so streams added to it receive later console output.
	 */
	public List<OutputStream> getConsoles() {
		return consoles;
	}

	protected void writeConsole(int b) throws IOException {
		// Writes go to the consoles in list order; if one throws an IOException the loop stops,
		// and later consoles miss that data.
		for (OutputStream console : consoles) {
			console.write(b);
		}
	}

	protected void writeConsole(byte[] bts) throws IOException {
		for (OutputStream console : consoles) {
			console.write(bts);
		}
	}

	protected void writeConsole(byte[] bts, int off, int len) throws IOException {
		for (OutputStream console : consoles) {
			console.write(bts, off, len);
		}
	}

	/**
	 * Carries one car's lane and finishing time, and is built only by carFinish in this package.
	 */
	public static class CarFinishEvent extends Event {
		private final int carLane;
		private final double carTime;

		CarFinishEvent(int carLane, double carTime) {
			super(EventType.ROOT);
			this.carLane = carLane;
			this.carTime = carTime;
		}

		public int getCarLane() {
			return carLane;
		}

		public double getCarTime() {
			return carTime;
		}
	}

	/**
	 * Carries a lane count as an event payload.
	 */
	public static class LaneCountEvent extends Event {
		private final int laneCount;

		public LaneCountEvent(int laneCount) {
			super(EventType.ROOT);
			this.laneCount = laneCount;
		}

		public int getLaneCount() {
			return laneCount;
		}
	}
}
