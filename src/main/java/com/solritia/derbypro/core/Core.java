/*
 * Acts as the central controller of a derby. It keeps the current derby, its file path, an
 * unsaved-changes flag and a running flag as JavaFX properties, and reads and writes derby files
 * and user settings as JSON through two Jackson mappers. The finish line setting decides which
 * finish line interface is built. That interface's callbacks move each heat from READY to RUNNING
 * to SHOWING and back to READY, with background services timing car timeouts, results display and
 * starting gate release. The running schedule is either a generated quick race or the derby's own
 * schedule. Handlers for derby finish, car timeout and lane mismatch start as no-ops until the UI
 * replaces them.
 */
package com.solritia.derbypro.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.solritia.commons.ShouldNeverHappenException;
import com.solritia.commons.log.Log;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.derbypro.core.finishlineinterface.FinishLineInterface;
import com.solritia.derbypro.core.finishlineinterface.MicroWizardFinishLineInterface;
import com.solritia.derbypro.core.finishlineinterface.SerialFinishLineInterface;
import com.solritia.derbypro.core.finishlineinterface.TheJudgeFinishLineInterface;
import com.solritia.derbypro.core.schedule.QuickRace;
import com.solritia.derbypro.core.schedule.Schedule;
import com.solritia.derbypro.main.DerbyPro;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;

import org.fxmisc.easybind.EasyBind;

public class Core {
	
	/**
	 * Number of demo cars built in debug mode; it also sets how many names the debug name request
	 * asks for.
	 */
	private static final int DEMO_CAR_COUNT = 8;
	
	/**
	 * Settings file in the user's home directory, read once by the constructor and written by
	 * saveSettings.
	 */
	private static final Path SETTINGS_PATH = Paths.get(System.getProperty("user.home"), ".derby-pro-settings");
	
	/**
	 * Both mappers are static but only configured inside the constructor, so they are not ready
	 * before a Core exists.
	 */
	private static final ObjectMapper DERBY_MAPPER = new ObjectMapper(), SETTINGS_MAPPER = new ObjectMapper();
	
	private final DerbyPro derbyPro;
	
	private final DerbyNow derbyNow = new DerbyNow(this);
	
	private final ObjectProperty<Derby> derbyProperty = new SimpleObjectProperty<>();
	
	private final ObjectProperty<Path> derbyPathProperty = new SimpleObjectProperty<>();
	
	/**
	 * Set true by the derby's observer on any change, and cleared by saving, loading or creating a
	 * derby.
	 */
	private final BooleanProperty changedProperty = new SimpleBooleanProperty();
	
	/**
	 * Bound into the finish line's allowRun; turning it off cancels or ends the current heat and
	 * drops the quick race.
	 */
	private final BooleanProperty derbyRunning = new SimpleBooleanProperty();
	
	/**
	 * Assigned in the constructor, after settings exist, because its period is bound to a settings
	 * value.
	 */
	private final ScheduledService<Void> autoSaveService;
	
	private final ObjectProperty<FinishLineInterface> finishLineInterfaceProperty = new SimpleObjectProperty<>();
	
	/**
	 * Chooses which schedule runningSchedule follows: quickRace when true, realSchedule when
	 * false.
	 */
	private final BooleanProperty usingQuickRace = new SimpleBooleanProperty();
	
	/**
	 * Rebuilt from the track lane count every time that setting changes.
	 */
	private final ObjectProperty<Schedule> quickRace = new SimpleObjectProperty<>();
	
	private final ObjectProperty<Schedule> runningSchedule = new SimpleObjectProperty<>();
	
	/**
	 * Follows the schedule property of whichever derby is current.
	 */
	private final ObjectProperty<Schedule> realSchedule = new SimpleObjectProperty<>();
	
	/**
	 * Starts at READY; the finish line callbacks, cancelHeat and doneShowing are what change it.
	 */
	@JsonIgnore
	private final ObjectProperty<HeatState> heatState = new SimpleObjectProperty<>(HeatState.READY);
	
	/**
	 * Bound in the constructor, so its value comes from heat state, the hardware service and
	 * connection status.
	 */
	private final BooleanProperty readyToRelease = new SimpleBooleanProperty();
	
	/**
	 * Null until the constructor loads or creates it; the services read it only when their tasks
	 * run.
	 */
	private CoreSettings settings = null;
	
	/**
	 * Lowers the release pin after releaseCars has raised it. The wait is 1 s for a light tree,
	 * and the full car timeout for a solenoid on a MicroWizard finish line, so a timeout of 8.5
	 * gives 8500 ms. The finally block drops both DTR and RTS even when the sleep is interrupted
	 * or the hardware choice is rejected.
	 */
	private final Service<Void> stopHardwareService = new Service<Void>() {
		
		@Override
		protected Task<Void> createTask() {
			return new Task<Void>() {
				
				@Override
				protected Void call() throws Exception {
					try {
						if (getSettings().getHardware_hardwarechoice() == HardwareChoice.LIGHT_TREE) {
							Thread.sleep(1000);
						} else if (getSettings().getHardware_hardwarechoice() == HardwareChoice.SOLENOID) {
							if (getSettings().getFinishline_finishline() == FinishLine.MICRO_WIZARD) {
								Thread.sleep((long) (getSettings().getRace_cartimeout() * 1000));
							} else {
								Thread.sleep(1000);
							}
						} else {
							throw new ShouldNeverHappenException(
									"Improper hardware device: " + getSettings().getHardware_hardwarechoice());
						}
					} finally {
						// Casting assumes the current interface is serial, as releaseCars also
						// does.
						SerialFinishLineInterface finishLineInterface = (SerialFinishLineInterface) getFinishLineInterface();
						finishLineInterface.setDTR(false);
						finishLineInterface.setRTS(false);
					}
					return null;
				}
				
			};
		}
	};
	
	/**
	 * No-op until the UI sets a handler, so firing it before then does nothing.
	 */
	private EventHandler<Event> onDerbyFinish = (event) -> {
	};
	
	/**
	 * Keeps a finished heat's results on screen for race_showfor seconds, so 3.5 waits 3500 ms,
	 * and then calls doneShowing. When cancel interrupts the sleep, the exception is swallowed and
	 * doneShowing is skipped; whoever cancels must reset the state.
	 */
	private final Service<Void> showForTimer = new Service<Void>() {
		@Override
		protected Task<Void> createTask() {
			return new Task<Void>() {
				
				@Override
				protected Void call() {
					try {
						Thread.sleep((long) (getSettings().getRace_showfor() * 1000));
						// doneShowing changes the schedule and properties the UI observes, so it
						// runs on the FX thread.
						Platform.runLater(() -> doneShowing());
					} catch (InterruptedException e) {
					}
					return null;
				}
				
			};
		}
	};
	
	private EventHandler<InvalidLaneCountEvent> onInvalidLaneCount = (event) -> {
	};
	
	private EventHandler<Event> onCarTimeout = (event) -> {
	};
	
	/**
	 * Heat watchdog. After the car timeout it cancels the heat on the FX thread and fires
	 * onCarTimeout. The isCancelled check stops a cancel that arrives after the sleep from still
	 * ending the heat, and the heat state check a heat that finished or was cancelled while the
	 * timeout waited for the FX thread.
	 */
	private final Service<Void> carTimeoutService = new Service<Void>() {
		@Override
		protected Task<Void> createTask() {
			return new Task<Void>() {
				
				@Override
				protected Void call() throws Exception {
					// Seconds become milliseconds, and the cast drops any fraction of a
					// millisecond.
					Thread.sleep((long) (getSettings().getRace_cartimeout() * 1000));
					if (isCancelled()) {
						return null;
					}
					Platform.runLater(() -> {
						if (getHeatState() != HeatState.RUNNING) {
							return;
						}
						cancelHeat();
						getOnCarTimeout().handle(null);
					});
					return null;
				}
				
			};
		}
	};
	
	private EventHandler<Event> onStartingGateOpen = (event) -> {
	};
	
	/**
	 * Reports the finish line's lane count next to the track's configured count. It is built with
	 * a null event type and only goes to onInvalidLaneCount.
	 */
	public class InvalidLaneCountEvent extends Event {
		
		private final int finishLineLaneCount;
		private final int expected;
		
		public InvalidLaneCountEvent(int finishLineLaneCount, int expected) {
			super(null);
			this.finishLineLaneCount = finishLineLaneCount;
			this.expected = expected;
		}
		
		public int getExpected() {
			return expected;
		}
		
		public int getFinishLineLaneCount() {
			return finishLineLaneCount;
		}
		
	}
	
	/**
	 * Order matters: the mappers are configured before settings are read, because settings contain
	 * colours and fonts. Settings must exist before the autosave binding and the listeners, which
	 * all read them.
	 */
	public Core(DerbyPro derbyPro) {
		this.derbyPro = derbyPro;
		
		// Rethrowing on the FX thread makes a failed timer surface as an uncaught exception
		// instead of vanishing.
		showForTimer.setOnFailed((event) -> {
			throw new RuntimeException(showForTimer.getException().getMessage(), showForTimer.getException());
		});
		
		carTimeoutService.setOnFailed((event) -> {
			throw new RuntimeException(carTimeoutService.getException().getMessage(), carTimeoutService.getException());
		});
		
		// derby mapper
		DERBY_MAPPER.enable(SerializationFeature.INDENT_OUTPUT);
		// Unknown fields are ignored, so files carrying extra properties still load.
		DERBY_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		// Colours use a mix-in together with the custom deserializer registered below.
		DERBY_MAPPER.addMixIn(Color.class, ColorMixIn.class);
		
		SimpleModule module = new SimpleModule();
		module.addDeserializer(Color.class, new ColorDeserializer());
		module.addSerializer(Font.class, new FontSerializer());
		module.addDeserializer(Font.class, new FontDeserializer());
		// Lets derby fields held in SimpleObjectProperty be written and read as their values.
		module.addSerializer(SimpleObjectProperty.class, new SimpleObjectPropertySerializer());
		module.addDeserializer(SimpleObjectProperty.class, new SimpleObjectPropertyDeserializer());
		DERBY_MAPPER.registerModule(module);
		
		// settings mapper
		SETTINGS_MAPPER.enable(SerializationFeature.INDENT_OUTPUT);
		SETTINGS_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		SETTINGS_MAPPER.addMixIn(Color.class, ColorMixIn.class);
		
		// The same module instance serves both mappers, so settings get the same colour, font and
		// property handling.
		SETTINGS_MAPPER.registerModule(module);
		
		try {
			// A missing file on first run and any other read error both leave settings null, which
			// the next step replaces with defaults.
			settings = SETTINGS_MAPPER.readValue(SETTINGS_PATH.toFile(), CoreSettings.class);
		} catch (FileNotFoundException e) {
			Log.fine("Setting file does not exist, creating default settings");
		} catch (IOException e) {
			Log.exception(e);
			Log.fine("Could not load settings, creating new default settings");
		}
		
		if (settings == null) {
			settings = new CoreSettings();
		}
		
		autoSaveService = new ScheduledService<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					
					@Override
					protected Void call() {
						// The derby is saved on the JavaFX thread, where its lists change.
						Platform.runLater(() -> autosave());
						return null;
					}
				};
			}
		};
		// Interval is in minutes, so 5 saves every 5 minutes. A change restarts the service so the
		// new period applies at once instead of after the pending wait, which only cancel() drops.
		// The first save, too, comes one period after a start, so the last session's autosave is
		// not overwritten before there is a derby to save.
		autoSaveService.periodProperty().bind(
				Bindings.createObjectBinding(() -> Duration.minutes(getSettings().getGeneral_autosave_interval()),
						getSettings().general_autosave_intervalProperty()));
		// With delay equal to period, the first save waits one full interval after each start or
		// restart.
		autoSaveService.delayProperty().bind(autoSaveService.periodProperty());
		getSettings().general_autosave_intervalProperty().addListener((observable, oldValue, newValue) -> {
			// restart alone would keep the wait already in progress; cancel discards it first.
			autoSaveService.cancel();
			autoSaveService.restart();
		});
		autoSaveService.start();
		
		// Follows the current derby's schedule and stays in step when the derby itself is
		// replaced.
		realScheduleProperty()
				.bind(EasyBind.select(derbyProperty()).selectObject((derby) -> derby.scheduleProperty()));
		
		// Switches between the quick race and the real schedule whenever usingQuickRace flips.
		runningScheduleProperty()
				.bind(Bindings.when(usingQuickRaceProperty()).then(quickRace).otherwise(realScheduleProperty()));
		
		// For each new derby, any change marks the file unsaved, and each car's display string
		// tracks the car display setting. Cars already present are bound by the initializer block
		// and cars added later by onChanged.
		derbyProperty.addListener((observable, oldValue, newDerby) -> {
			newDerby.addObserver((observable1, arg) -> changedProperty.set(true));
			newDerby.getCars().addListener(new ListChangeListener<Car>() {
				
				{
					// Runs once when the listener is built, so cars loaded with the derby get
					// bound too.
					change(newDerby.getCars());
				}
				
				@Override
				public void onChanged(ListChangeListener.Change<? extends Car> change) {
					// Only additions need binding; removals and permutations are skipped.
					while (change.next()) {
						if (change.wasAdded()) {
							change(change.getAddedSubList());
						}
					}
				}
				
				private void change(List<? extends Car> addedList) {
					for (Car car : addedList) {
						car.displayStringProperty().bind(Core.this.getSettings().general_cardisplayProperty());
					}
				}
			});
		});
		
		// Builds the quick race for the new lane count. The task runs synchronously on this
		// thread, so get() returns at once, and any failure is treated as impossible.
		getSettings().track_lanecountProperty().addListener(new CallNowChangeListener() {
			
			@Override
			public void changed() {
				QuickRace.QuickRaceTask quickRaceTask = new QuickRace.QuickRaceTask(getSettings().getTrack_lanecount());
				quickRaceTask.run();
				try {
					Core.this.quickRace.set(quickRaceTask.get());
				} catch (InterruptedException | ExecutionException e) {
					throw new ShouldNeverHappenException(e);
				}
			}
			
		});
		
		finishLineInterfaceProperty().addListener(new CallNowChangeListener() {
			
			@Override
			public void changed() {
				FinishLineInterface newFinishLineInterface = getFinishLineInterface();
				if (newFinishLineInterface == null) {
					return;
				}
				
				// A lane index at or above the schedule's lane count is dropped. With 4 lanes,
				// only lanes 0 to 3 are reported, and only while the derby is running.
				newFinishLineInterface.setOnCarFinish((carFinishEvent) -> {
					if (getRunningSchedule() == null
							|| carFinishEvent.getCarLane() >= getRunningSchedule().getLaneCount()) {
						return;
					}
					
					if (isDerbyRunning() && getRunningSchedule() != null) {
						getRunningSchedule().reportCar(carFinishEvent.getCarLane(), carFinishEvent.getCarTime());
					}
				});
				
				// The heat starts running and the timeout watchdog restarts for this heat.
				newFinishLineInterface.setOnCarsReleased((event) -> {
					setHeatState(HeatState.RUNNING);
					carTimeoutService.restart();
				});
				
				// Stops the watchdog first so it cannot cancel a heat that finished, then shows
				// results for the showfor period.
				newFinishLineInterface.setOnHeatFinish((event) -> {
					carTimeoutService.cancel();
					getRunningSchedule().getCurrentHeat().setFinished(true);
					setHeatState(HeatState.SHOWING);
					showForTimer.restart();
				});
				
				newFinishLineInterface.setOnHeatFucked((heatFuckedEvent) -> {
					cancelHeat();
				});
				
				// The interface may only run heats while the derby is running.
				newFinishLineInterface.allowRunProperty().bind(derbyRunningProperty());
			}
		});
		
		// Starting checks the lane count when connected. Stopping clears an active heat and
		// returns to the real schedule.
		derbyRunningProperty().addListener(new CallNowChangeListener() {
			
			@Override
			public void changed() {
				if (isDerbyRunning()) {
					if (getFinishLineInterface().isConnected()) {
						getFinishLineInterface().checkLaneCount();
					}
				} else {
					if (getHeatState() == HeatState.RUNNING) {
						cancelHeat();
					} else if (getHeatState() == HeatState.SHOWING) {
						// The cancelled timer will not call doneShowing, so it is called here to
						// advance and reset the state.
						showForTimer.cancel();
						doneShowing();
					}
					setUsingQuickRace(false);
				}
			}
		});
		
		BooleanProperty connected = new SimpleBooleanProperty();
		connected.bind(EasyBind.select(finishLineInterfaceProperty())
				.selectObject(FinishLineInterface::connectedProperty));
		// Release is allowed only when the heat is READY, the pin-lowering service is not running,
		// and the finish line is connected.
		readyToRelease
				.bind(heatStateProperty().isEqualTo(HeatState.READY).and(stopHardwareService.stateProperty().isNotEqualTo(Worker.State.RUNNING)).and(connected));
		
		// Stops the old interface before building one for the new choice; a choice outside these
		// two cases leaves no interface. Serial interfaces take their port from settings.
		getSettings().finishline_finishlineProperty().addListener(new CallNowChangeListener() {
			
			@Override
			public void changed() {
				if (getFinishLineInterface() != null) {
					getFinishLineInterface().stop();
				}
				
				FinishLineInterface finishLineInterface = null;
				switch (getSettings().getFinishline_finishline()) {
					case THE_JUDGE:
						finishLineInterface = new TheJudgeFinishLineInterface();
						break;
					
					case MICRO_WIZARD:
						finishLineInterface = new MicroWizardFinishLineInterface();
						break;
					
					default:
				}
				
				if (finishLineInterface instanceof SerialFinishLineInterface) {
					((SerialFinishLineInterface) finishLineInterface).portProperty()
							.bind(getSettings().finishline_config_portProperty());
				}
				
				setFinishLineInterface(finishLineInterface);
			}
		});
		
		// Port discovery on serial interfaces follows the advanced setting.
		finishLineInterfaceProperty().addListener(new CallNowChangeListener() {
			
			@Override
			public void changed() {
				if (getFinishLineInterface() instanceof SerialFinishLineInterface) {
					SerialFinishLineInterface serialFinishLineInterface = (SerialFinishLineInterface) getFinishLineInterface();
					serialFinishLineInterface.portDiscoveryServiceEnabledProperty()
							.bind(getSettings().advanced_portdiscoveryenabledProperty());
				}
			}
		});
		
		// change listener for the lane count in both the finish line and the track
		CallNowChangeListener laneCountListener = new CallNowChangeListener() {
			
			@Override
			public void changed() {
				// -1 means the finish line has not reported a lane count yet, so no comparison is
				// made.
				if (getFinishLineInterface() == null || getFinishLineInterface().getLaneCount() == -1) {
					return;
				}
				
				int finishLineLaneCount = getFinishLineInterface().getLaneCount();
				int expectedLaneCount = getSettings().getTrack_lanecount();
				// A mismatch stops the derby and notifies the UI. If the finish line reports 6
				// while the track is set to 4, the derby stops and the event carries 6 and 4.
				if (finishLineLaneCount != expectedLaneCount) {
					setDerbyRunning(false);
					
					getOnInvalidLaneCount().handle(new InvalidLaneCountEvent(finishLineLaneCount, expectedLaneCount));
				}
				
			}
			
		};
		// call it when the lane counts change
		EasyBind.select(finishLineInterfaceProperty()).selectObject(FinishLineInterface::laneCountProperty)
				.addListener(laneCountListener);
		// The same check runs when either the track setting or the finish line's count changes.
		getSettings().track_lanecountProperty().addListener(laneCountListener);
	}
	
	/**
	 * Cancels the heat on the hardware and in the schedule, stops whichever timer matches the
	 * current state, then returns to READY. The state is read before it is reset, which is why the
	 * timer checks come first.
	 */
	public void cancelHeat() {
		if (getFinishLineInterface() != null) {
			getFinishLineInterface().cancelHeat();
		}
		getRunningSchedule().getCurrentHeat().cancel();
		if (getHeatState() == HeatState.RUNNING) {
			carTimeoutService.cancel();
		}
		if (getHeatState() == HeatState.SHOWING) {
			showForTimer.cancel();
		}
		setHeatState(HeatState.READY);
	}
	
	/**
	 * Advances to the next heat only when the current one finished. After the last heat it
	 * finishes the schedule, stops the derby and fires onDerbyFinish, unless the real schedule is
	 * already finished. Each finished heat triggers an autosave, and the state always returns to
	 * READY.
	 */
	private void doneShowing() {
		if (getRunningSchedule() != null && getRunningSchedule().getCurrentHeat().isFinished()) {
			if (getRunningSchedule().hasNextHeat()) {
				getRunningSchedule().nextHeat();
			} else {
				// current running schedule is done
				
				// only if the main schedule has not been marked finished yet
				if (!getRealSchedule().isFinished()) {
					// tidy up and finish up
					getRunningSchedule().finish();
					setDerbyRunning(false);
					getOnDerbyFinish().handle(new ActionEvent());
				}
			}
			autosave();
		}
		setHeatState(HeatState.READY);
	}
	
	public DerbyPro getDerbyPro() {
		return derbyPro;
	}
	
	public CoreSettings getSettings() {
		return settings;
	}
	
	/**
	 * Write errors are logged, not thrown.
	 */
	void saveSettings() {
		try {
			SETTINGS_MAPPER.writeValue(SETTINGS_PATH.toFile(), getSettings());
		} catch (IOException e) {
			Log.exception(e);
		}
	}
	
	/**
	 * Settings are saved first, then autosave stops, then the finish line and the DerbyNow link
	 * are closed.
	 */
	public void shutdown() {
		saveSettings();
		autoSaveService.cancel();
		getFinishLineInterface().stop();
		derbyNow.disconnect();
	}
	
	public void saveDerby() throws IOException {
		// Writes to the path last set by load or save-as.
		saveDerby(derbyPathProperty.get());
	}
	
	public void saveDerby(Path path) throws IOException {
		Files.createDirectories(path.getParent());
		DERBY_MAPPER.writeValue(path.toFile(), getDerby());
		// Cleared only after the write succeeds; a thrown exception leaves the derby marked as
		// changed.
		changedProperty.set(false);
	}
	
	public void autosave() {
		// When autosave is disabled, this returns without writing, including the call made after
		// every finished heat.
		if (!getSettings().isGeneral_autosaveenabled()) return;
		try {
			// The file name is resolved against the user's home directory. Errors are logged, not
			// thrown, so a failed autosave does not stop the program.
			DERBY_MAPPER.writeValue(Paths.get(System.getProperty("user.home"), getSettings().getGeneral_autosave_filename()).toFile(),
					getDerby());
		} catch (IOException e) {
			Log.bad("Error while autosaving: ", e);
		}
	}
	
	public void saveDerbyAs(Path file) throws IOException {
		// The path is set before writing, so later saves target this file even if this write
		// fails.
		derbyPathProperty.set(file);
		saveDerby();
	}
	
	public void loadDerby(Path path) throws IOException {
		// The file is read first, so a failed read leaves the current derby and its path
		// untouched.
		Derby derby = DERBY_MAPPER.readValue(path.toFile(), Derby.class);
		
		derbyPathProperty.set(path);
		
		changedProperty.set(false);
		// The running flag is cleared before the swap, which ends any heat left over from the old
		// derby.
		derbyRunningProperty().set(false);
		
		setDerby(derby);
		// Clears the flag again on a later FX pulse, after anything set off by setDerby has marked
		// the derby changed.
		Platform.runLater(() -> changedProperty().set(false));
	}
	
	/**
	 * Creates an empty derby. In debug mode it first sets test settings and fills the derby with
	 * demo cars, taking names from a web name service and falling back to generated cars when that
	 * request fails.
	 */
	public void newDerby() {
		Derby derby = new Derby();
		
		if (derbyPro.isDebugMode()) {
			getSettings().setGeneral_cardisplay("$d");
			getSettings().setTrack_lanecount(8);
			getSettings().setFinishline_config_port("ttyUSB0");
			
			// Clears any default groups so only the demo groups remain.
			derby.getGroups().removeAll(derby.getGroups());
			
			List<Car> debugCars = new ArrayList<Car>(DEMO_CAR_COUNT);
			try {
				URL url = new URL("http://api.uinames.com/?region=United%20States&amount=" + DEMO_CAR_COUNT + "&gender=male");
				URLConnection connection = url.openConnection();
				ObjectMapper mapper = new ObjectMapper();
				JsonNode node = mapper.readTree(connection.getInputStream());
				Group[] groups = {new Group("Bobcats"), new Group("Tigers"), new Group("Wolfs"), new Group("Bears"), new Group("Webelos I"), new Group("Webelos II")};
				derby.getGroups().addAll(groups);
				Random random = new Random();
				int num = 1;
				for (JsonNode thisPerson : node) {
					// Each returned person becomes a car numbered from 1, placed in a randomly
					// chosen group.
					Car car = new Car(thisPerson.get("name").asText() + " " + thisPerson.get("surname").asText(), "", num, groups[random.nextInt(groups.length)]);
					derby.getCars().add(car);
					num++;
				}
			} catch (IOException e) {
				Log.bad("Could not create random names: ", e);
				String[] debugDriverNames = {"Chris", "Ben", "Joe", "Sam", "Bill", "Jacob", "John", "Bob", "Zach", "Kyle"};
				// Fallback cars are numbered 0 to 7, and each one gets its own group, g0 to g7.
				for (Integer i = 0; i < DEMO_CAR_COUNT; i++) {
					debugCars.add(new Car());
					debugCars.get(i).setDriver("d" + i);
					debugCars.get(i).setName("n" + i);
					debugCars.get(i).setNumber(i);
					debugCars.get(i).setGroup(new Group("g" + i));
					derby.getGroups().add(debugCars.get(i).getGroup());
				}
			}
			
			// debugCars is still empty when the name request succeeded, because that path adds its
			// cars directly.
			derby.getCars().addAll(debugCars);
		}
		
		derbyPathProperty.set(null);
		
		// Cleared later, like in loadDerby, so changes raised by setDerby do not leave the new
		// derby marked unsaved.
		Platform.runLater(() -> changedProperty.setValue(false));
		derbyRunningProperty().set(false);
		
		setDerby(derby);
	}
	
	/**
	 * Raises the release pin chosen in settings; stopHardwareService then lowers the pins after
	 * its delay. This requires a serial finish line interface.
	 */
	public void releaseCars() {
		SerialFinishLineInterface finishLineInterface = (SerialFinishLineInterface) getFinishLineInterface();
		
		if (getSettings().getHardware_hardwarepin() == HardwarePin.DTR) {
			finishLineInterface.setDTR(true);
		} else if (getSettings().getHardware_hardwarepin() == HardwarePin.RTS) {
			finishLineInterface.setRTS(true);
		} else {
			throw new ShouldNeverHappenException(
					"Pin is not either DTR, or RTS, it is: " + getSettings().getHardware_hardwarepin());
		}
		
		stopHardwareService.restart();
	}
	
	public Schedule getRunningSchedule() {
		return runningSchedule.get();
	}
	
	public void setRunningSchedule(Schedule runningSchedule) {
		runningScheduleProperty().set(runningSchedule);
	}
	
	public ObjectProperty<Schedule> runningScheduleProperty() {
		return runningSchedule;
	}
	
	public Schedule getRealSchedule() {
		return realSchedule.get();
	}
	
	public void setRealSchedule(Schedule realSchedule) {
		realScheduleProperty().set(realSchedule);
	}
	
	public ObjectProperty<Schedule> realScheduleProperty() {
		return realSchedule;
	}
	
	public EventHandler<Event> getOnCarTimeout() {
		return onCarTimeout;
	}
	
	/**
	 * Returns this so setters can be chained.
	 */
	public Core setOnCarTimeout(EventHandler<Event> onCarTimeout) {
		this.onCarTimeout = onCarTimeout;
		return this;
	}
	
	public EventHandler<Event> getOnDerbyFinish() {
		return onDerbyFinish;
	}
	
	public void setOnDerbyFinish(EventHandler<Event> onDerbyFinish) {
		this.onDerbyFinish = onDerbyFinish;
	}
	
	public EventHandler<Event> getOnStartingGateOpen() {
		return onStartingGateOpen;
	}
	
	public void setOnStartingGateOpen(EventHandler<Event> onStartingGateOpen) {
		this.onStartingGateOpen = onStartingGateOpen;
	}
	
	public boolean isDerbyRunning() {
		return derbyRunning.get();
	}
	
	public void setDerbyRunning(boolean derbyRunning) {
		this.derbyRunning.set(derbyRunning);
	}
	
	public BooleanProperty derbyRunningProperty() {
		return derbyRunning;
	}
	
	public FinishLineInterface getFinishLineInterface() {
		return finishLineInterfaceProperty.get();
	}
	
	public void setFinishLineInterface(FinishLineInterface finishLineInterface) {
		finishLineInterfaceProperty.set(finishLineInterface);
	}
	
	public ObjectProperty<FinishLineInterface> finishLineInterfaceProperty() {
		return finishLineInterfaceProperty;
	}
	
	public boolean isUsingQuickRace() {
		return usingQuickRace.get();
	}
	
	public void setUsingQuickRace(boolean usingQuickRace) {
		this.usingQuickRace.set(usingQuickRace);
	}
	
	public BooleanProperty usingQuickRaceProperty() {
		return usingQuickRace;
	}
	
	public boolean isReadyToRelease() {
		return readyToRelease.get();
	}
	
	public void setReadyToRelease(boolean readyToRelease) {
		this.readyToRelease.set(readyToRelease);
	}
	
	public BooleanProperty readyToReleaseProperty() {
		return readyToRelease;
	}
	
	public ObjectProperty<Path> derbyPathProperty() {
		return derbyPathProperty;
	}
	
	public BooleanProperty changedProperty() {
		return changedProperty;
	}
	
	public Derby getDerby() {
		return derbyProperty.get();
	}
	
	/**
	 * Private so the derby is replaced only through loadDerby and newDerby, which also reset the
	 * path and flags.
	 */
	private void setDerby(Derby derby) {
		derbyProperty.set(derby);
	}
	
	public ObjectProperty<Derby> derbyProperty() {
		return derbyProperty;
	}
	
	public boolean isChanged() {
		return changedProperty.get();
	}
	
	public EventHandler<InvalidLaneCountEvent> getOnInvalidLaneCount() {
		return onInvalidLaneCount;
	}
	
	public Core setOnInvalidLaneCount(EventHandler<InvalidLaneCountEvent> onInvalidLaneCount) {
		this.onInvalidLaneCount = onInvalidLaneCount;
		return this;
	}
	
	/**
	 * A heat goes from READY, to RUNNING once cars are released, to SHOWING once it finishes; a
	 * cancel or the end of the showfor wait returns it to READY.
	 */
	public enum HeatState {
		READY, RUNNING, SHOWING;
	}
	
	public HeatState getHeatState() {
		return heatState.get();
	}
	
	public void setHeatState(HeatState heatState) {
		this.heatState.set(heatState);
	}
	
	public ObjectProperty<HeatState> heatStateProperty() {
		return heatState;
	}
	
	public DerbyNow getDerbyNow() {
		return derbyNow;
	}
}
