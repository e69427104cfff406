package com.solritia.derbypro.core.finishlineinterface;

import com.solritia.commons.Toolbox;
import com.solritia.commons.log.Log;
import com.nobigsoftware.dfalex.CharRange;
import com.nobigsoftware.dfalex.DfaBuilder;
import com.nobigsoftware.dfalex.DfaState;
import com.nobigsoftware.dfalex.Pattern;

import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Reads the timer's output one character at a time through a DFA. Every pattern allows any prefix,
 * so a command matches at the last character of its marker.
 */
public class MicroWizardFinishLineInterface extends SerialFinishLineInterface {
	private Service<Void> parser;

	private DfaState<MicroWizardCommand> startState;
	private int resultCount = 0;
	private boolean heatFucked = false;

	@Override
	public void shutdown() {
		super.shutdown();
		if (parser != null) {
			// Cancelling and clearing parser on the FX thread keeps two callers from stopping it
			// at once.
			Platform.runLater(() -> {
				// on fx thread to prevent two sources
				// from attempting to stop the parser
				// A second shutdown posted before the first ran finds the parser stopped.
				if (parser != null)
					parser.cancel();
				parser = null; // again, to make damn sure we don't make multiple parsers
			});
		}
	}

	@Override
	protected void start() {
		/* setup DFA */
		DfaBuilder<MicroWizardCommand> builder = new DfaBuilder<>();

		// The timer's banner means it has (re)started: it is marked connected and ready, and the
		// timer is reset.
		Pattern startPattern = Pattern.maybeRepeat(CharRange.ALL).then("Copyright (c) Micro Wizard");
		builder.addPattern(startPattern, MicroWizardCommand.START);

		Pattern gateOpenPattern = Pattern.maybeRepeat(CharRange.ALL).then(">");
		builder.addPattern(gateOpenPattern, MicroWizardCommand.GATE_OPEN);

		// The markers "A=" to "F=" map to lanes 0 to 5. The time after the marker is read straight
		// from the stream, not through the DFA.
		Pattern results0Pattern = Pattern.maybeRepeat(CharRange.ALL).then("A=");
		builder.addPattern(results0Pattern, MicroWizardCommand.RESULTS_0);

		Pattern results1Pattern = Pattern.maybeRepeat(CharRange.ALL).then("B=");
		builder.addPattern(results1Pattern, MicroWizardCommand.RESULTS_1);

		Pattern results2Pattern = Pattern.maybeRepeat(CharRange.ALL).then("C=");
		builder.addPattern(results2Pattern, MicroWizardCommand.RESULTS_2);

		Pattern results3Pattern = Pattern.maybeRepeat(CharRange.ALL).then("D=");
		builder.addPattern(results3Pattern, MicroWizardCommand.RESULTS_3);

		Pattern results4Pattern = Pattern.maybeRepeat(CharRange.ALL).then("E=");
		builder.addPattern(results4Pattern, MicroWizardCommand.RESULTS_4);

		Pattern results5Pattern = Pattern.maybeRepeat(CharRange.ALL).then("F=");
		builder.addPattern(results5Pattern, MicroWizardCommand.RESULTS_5);

		startState = builder.build(null);

		// The parser of an earlier connection is stopped, so no two parsers read the port and share
		// the DFA state. Service methods belong on the JavaFX thread.
		Service<Void> oldParser = parser;
		if (oldParser != null) {
			Platform.runLater(() -> oldParser.cancel());
		}
		/* create parsing thread */
		parser = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// This is async, it does not block the fx thread
						Thread.sleep(100);

						// "RV" asks the timer for its version. The banner in the reply is what
						// matches START.
						write("RV"); // get the finish line to tell us it's version number, this allows us to
										// detect it

						while (!isCancelled()) {
							InputStream inputStream = getInputStream();
							if (inputStream == null) {// error connecting
								setConnected(false);
								return null;
							}

							int read = inputStream.read();
							// A negative read means end of stream. The task ends and the interface
							// is marked disconnected.
							if (read < 0) {// error reading or end of file
								setConnected(false);
								return null;
							}
							char chr = (char) read;

							// startState is advanced in place, so after the first character it
							// holds the current DFA state, not the initial one.
							startState = startState.getNextState(chr);
							MicroWizardCommand match = startState.getMatch();

							if (match == null) { // no match
								continue;
							}

							switch (match) {
							case START:
								setConnected(true);
								setReady(true);
								MicroWizardFinishLineInterface.this.reset();
								break;
							case GATE_OPEN:
								// When runs are not allowed, the gate is reset instead of
								// reported. The 500 ms pause slows repeated resets.
								if (!isAllowRun()) {
									Thread.sleep(500); // prevent it from trying to open the gate at lightning speed
									MicroWizardFinishLineInterface.this.reset();
									break;
								}
								heatFucked = false; // a new heat: the results from here on are its own
								carsReleased();
								setGateOpen(true);
								break;
							case RESULTS_0:
							case RESULTS_1:
							case RESULTS_2:
							case RESULTS_3:
							case RESULTS_4:
							case RESULTS_5:
							case RESULTS_6:
								int lane = 0;
								if (match == MicroWizardCommand.RESULTS_0) {
									lane = 0;
								} else if (match == MicroWizardCommand.RESULTS_1) {
									lane = 1;
								} else if (match == MicroWizardCommand.RESULTS_2) {
									lane = 2;
								} else if (match == MicroWizardCommand.RESULTS_3) {
									lane = 3;
								} else if (match == MicroWizardCommand.RESULTS_4) {
									lane = 4;
								} else if (match == MicroWizardCommand.RESULTS_5) {
									lane = 5;
								}
								double time = Toolbox.readDouble(getInputStream());
								// Six results end a heat. For example, after "F=" the count
								// reaches 6, the heat finishes and the timer is reset.
								resultCount++;
								// After cancelHeat, the next six results are dropped without
								// events, then the count and the flag are cleared.
								if (heatFucked) {
									if(resultCount == 6) {
										resultCount = 0;
										heatFucked = false;
									}
									continue;
								}
								carFinish(lane, time);
								if (resultCount == 6) {
									resultCount = 0;
									heatFinished();
									MicroWizardFinishLineInterface.this.reset();
								}
								break;
							}
						}
						return null;
					}
				};
			}
		};
		// On failure the error is logged and the service restarts, which runs createTask again.
		parser.setOnFailed(event -> onError(event.getSource().getException()));
		parser.start();
	}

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
	public void cancelHeat() {
		try {
			// The flag is set before reset so that results arriving afterwards are dropped.
			heatFucked = true;
			reset();
		} catch (IOException e) {
			onError(e);
		}
	}

	@Override
	public void checkLaneCount() {
		// Not implemented on this interface
	}

	private void configure() throws IOException {
		write("RL0"); // turn off return last time mode
		write("MG"); // set to write times
		write("RE"); // set to restart in the event of a timeout
	}

	private void resetLaserGate() throws IOException {
		write("LR");
	}

	/**
	 * Sends "RA", waits 100 ms, sends "LR", then clears gateOpen. An interrupt during the wait is
	 * printed and the reset carries on.
	 */
	private void reset() throws IOException {
		write("RA"); // reset timer
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		resetLaserGate();
		setGateOpen(false);
	}

	private enum MicroWizardCommand {
		START, GATE_OPEN, RESULTS_0, RESULTS_1, RESULTS_2, RESULTS_3, RESULTS_4, RESULTS_5, RESULTS_6
	}
}
