/*
 * Reads the text stream of a serial finish-line timer and turns it into race events. start builds
 * a DFA that matches each TheJudgeCommand string at the end of whatever text has arrived, then
 * runs a background Service that feeds the DFA one byte at a time from getInputStream. Each
 * matched command moves the private State machine and calls the base class callbacks for released
 * cars, finished lanes and finished heats. reset sends '*' to the timer and sets didReset. Parser
 * failures go through onError, which restarts the parser on the JavaFX thread unless shutdown has
 * cleared it.
 */
package com.solritia.derbypro.core.finishlineinterface;

import com.solritia.commons.Toolbox;
import com.solritia.commons.log.Log;
import com.solritia.commons.ui.gui.javafx.JavaFXUtils;
import com.nobigsoftware.dfalex.CharRange;
import com.nobigsoftware.dfalex.DfaBuilder;
import com.nobigsoftware.dfalex.DfaState;
import com.nobigsoftware.dfalex.Pattern;

import java.io.IOException;
import java.io.InputStream;
import java.util.InputMismatchException;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class TheJudgeFinishLineInterface extends SerialFinishLineInterface {
	/**
	 * Milliseconds a GO must come after READY to count as a real release. For example, READY at
	 * 10000 ms and GO at 10300 ms gives 300 < 500, so the run is treated as a bounce and reset.
	 */
	private static final int BOUNCE_THRESHOLD = 500;
	private final ReadOnlyObjectWrapper<State> state = new ReadOnlyObjectWrapper<State>(State.NOT_READY);

	private Service<Void> parser;
	private DfaState<TheJudgeCommand> startState;
	/**
	 * Set whenever reset writes '*'. While it is true, LANE and RACE_OVER are ignored; only a GO
	 * that passes the READY check clears it.
	 */
	private boolean didReset = false;

	@Override
	public void shutdown() {
		super.shutdown();
		if (parser != null) {
			Platform.runLater(() -> {
				// A second shutdown posted before the first ran finds the parser stopped.
				if (parser != null)
					parser.cancel();
				parser = null;
			});
		}
	}

	@Override
	protected void start() {
		DfaBuilder<TheJudgeCommand> builder = new DfaBuilder<>();
		for (TheJudgeCommand command : TheJudgeCommand.values()) {
			// Any characters followed by the command text. The DFA therefore never needs
			// restarting: a match appears whenever the last bytes read complete a command,
			// whatever came before.
			Pattern pat = Pattern.maybeRepeat(CharRange.ALL).then(command.toString());
			builder.addPattern(pat, command);
		}
		startState = builder.build(null);

		// The parser of an earlier connection is stopped, so no two parsers read the port and share
		// the DFA state. Service methods belong on the JavaFX thread.
		Service<Void> oldParser = parser;
		if (oldParser != null) {
			Platform.runLater(() -> oldParser.cancel());
		}
		parser = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws IOException {
						TheJudgeFinishLineInterface.this.reset();
						long readyTime = 0;
						while (!isCancelled()) {
							// A port the creation service has closed leaves no stream, which ends
							// the parser as the end of the stream does.
							InputStream inputStream = getInputStream();
							// End of stream, or no port, marks the interface disconnected. The
							// parser then ends instead of spinning on a dead stream.
							int read = inputStream == null ? -1 : inputStream.read();
							if (read < 0) {
								setConnected(false);
								return null;
							}
							// The DFA state is advanced in place across reads, so partial command
							// text carries over between bytes.
							startState = startState.getNextState((char) read);
							TheJudgeCommand match = startState.getMatch();
							if (match == null) {
								continue;
							}
							switch (match) {
								case BOOT:
									TheJudgeFinishLineInterface.this.setState(TheJudgeFinishLineInterface.State.STARTING);
									setReady(false);
									break;
								case INIT:
									TheJudgeFinishLineInterface.this.reset();
									break;
								case RESETTING:
									setReady(false);
									if (TheJudgeFinishLineInterface.this.getState() == TheJudgeFinishLineInterface.State.RUNNING) {
										Log.debug("The finish line started resetting while the heat was running");
										fuckHeat();
									}
									TheJudgeFinishLineInterface.this.setState(TheJudgeFinishLineInterface.State.RESETTING);
									break;
								case LANE_COUNT:
									setReady(false);
									try {
										// The count follows the command text on the same stream.
										// If it does not parse, reset makes the timer go through
										// its cycle again.
										int laneCount = Toolbox.readInt(getInputStream());
										setLaneCount(laneCount);
									} catch (InputMismatchException e) {
										TheJudgeFinishLineInterface.this.reset();
									}
									break;
								case READY:
									setGateOpen(false);
									if (TheJudgeFinishLineInterface.this.getState() != TheJudgeFinishLineInterface.State.RESETTING) {
										Log.debug("The finish line was ready without resetting first :(");
										TheJudgeFinishLineInterface.this.reset();
										break;
									}
									// Stamped here so the GO case can measure the bounce interval.
									readyTime = System.currentTimeMillis();
									setReady(true);
									TheJudgeFinishLineInterface.this.setState(TheJudgeFinishLineInterface.State.READY);
									break;
								case GO:
									if (!isAllowRun()) {
										TheJudgeFinishLineInterface.this.reset();
										break;
									}
									if (TheJudgeFinishLineInterface.this.getState() != TheJudgeFinishLineInterface.State.READY) {
										Log.debug("The cars were released before the finish line was ready :(");
										fuckHeat();
										TheJudgeFinishLineInterface.this.reset();
										break;
									}
									// Clearing this before the bounce check lets this run's LANE
									// and RACE_OVER through. A bounce reset sets it again.
									if (didReset) {
										didReset = false;
									}
									if (System.currentTimeMillis() - readyTime < BOUNCE_THRESHOLD) {
										TheJudgeFinishLineInterface.this.reset();
										Log.debug("There was a bounce");
										break;
									}
									carsReleased();
									setGateOpen(true);
									TheJudgeFinishLineInterface.this.setState(TheJudgeFinishLineInterface.State.RUNNING);
									break;
								case LANE:
									if (TheJudgeFinishLineInterface.this.getState() != TheJudgeFinishLineInterface.State.RUNNING) {
										Log.debug("The finish line was triggered before the cars were released! :(");
										TheJudgeFinishLineInterface.this.reset();
										break;
									}
									if (didReset) {
										break;
									}
									try {
										// The device numbers lanes from 1, while carFinish takes a
										// 0-based index. For example, "Lane 3" followed by a time
										// reports lane index 2.
										int lane = Toolbox.readInt(getInputStream());
										double time = Toolbox.readDouble(getInputStream());
										carFinish(lane - 1, time);
									} catch (InputMismatchException | NumberFormatException e) {
										TheJudgeFinishLineInterface.this.reset();
									}
									break;
								case RACE_OVER:
									if (TheJudgeFinishLineInterface.this.getState() != TheJudgeFinishLineInterface.State.RUNNING) {
										Log.debug("The race was over before the cars left the starting gate :(");
										TheJudgeFinishLineInterface.this.reset();
										break;
									}
									if (didReset) {
										break;
									}
									// The heat is reported, the state returns to NOT_READY, and
									// '*' is sent so the timer prepares the next race.
									heatFinished();
									TheJudgeFinishLineInterface.this.setState(TheJudgeFinishLineInterface.State.NOT_READY);
									TheJudgeFinishLineInterface.this.reset();
									break;
								default:
									break;

							}
						}
						return null;
					}
				};
			}
		};
		// A failing parser task is logged and restarted through onError rather than left stopped.
		parser.setOnFailed(event -> {
			onError(event.getSource().getException());
		});
		parser.start();
	}

	/**
	 * Logs the error and restarts the parser.
	 */
	private void onError(Throwable e) {
		Platform.runLater(() -> {
			Log.bad("Error while parsing finish line output, restarting parser: ", e);
			// A parser that was shut down is not restarted.
			if (parser != null) {
				parser.restart();
			}
		});
	}

	@Override
	public void checkLaneCount() {
		setLaneCount(-1);
		reset(); // will send us a LANE_COUNT command
	}

	@Override
	public void cancelHeat() {
		// shutdown clears parser on the JavaFX thread, so a null parser means the interface is
		// stopped.
		if (parser == null) {
			// we are shutdown
			return;
		}
		// A timer already resetting needs no second '*'. Sending one while running leads to a
		// RESETTING command, which the parser handles.
		if (getState() != State.RESETTING) {
			// We will send a fuckHeat() command if the heat is running and we get a
			// RESETTING command
			reset();
		}
	}

	private void reset() {
		try {
			// write's result is not checked, so didReset is set even when no port was open and
			// write shut the interface down.
			write('*');
			didReset = true;
		} catch (Exception e) {
			onError(e);
		}
	}

	private State getState() {
		return state.get();
	}

	private void setState(State state) {
		JavaFXUtils.runNowNoThrow(() -> {
			this.state.set(state);
		});
	}

	@SuppressWarnings("unused")
	private ReadOnlyObjectProperty<State> stateProperty() {
		return state.getReadOnlyProperty();
	}

	/**
	 * BOOT sets STARTING; RESETTING, READY and GO step through RESETTING, READY and RUNNING;
	 * RACE_OVER returns to NOT_READY.
	 */
	private enum State {
		READY, RUNNING, RESETTING, STARTING, NOT_READY
	}

	@SuppressWarnings("unused")
	private enum TheJudgeCommand {
		BOOT("Self Check Sequence"),
		INIT("Press the * key for the first race."),
		RESETTING("Checking Valid Lane"),
		LANE_COUNT("Number of Lanes: "),
		READY("Ready to Start Race"),
		GO("Go"),
		LANE("Lane "),
		RACE_OVER("Race Over"),
		/**
		 * No case handles this command, so a match on it falls to default and changes nothing.
		 */
		STARTING_GATE_OPEN("Error: Starting Gate Open");

		private final String command;

		private TheJudgeCommand(String command) {
			this.command = command;
		}

		@Override
		public String toString() {
			return command;
		}
	}
}
