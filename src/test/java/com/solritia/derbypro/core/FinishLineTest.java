package com.solritia.derbypro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solritia.derbypro.FX;
import com.solritia.derbypro.core.finishlineinterface.FinishLineInterface;
import com.solritia.derbypro.core.finishlineinterface.MicroWizardFinishLineInterface;
import com.solritia.derbypro.core.schedule.Heat;
import com.solritia.derbypro.core.schedule.NeonSchedule;
import com.solritia.derbypro.main.DerbyPro;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jtermios.linux.JTermiosImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Races on the timer stand-in (stubs/timer.py), found the way DerbyPro --local-dev finds it.
 */
class FinishLineTest {
	private static final Path SETTINGS = Paths.get(System.getProperty("user.home"), ".derby-pro-settings");

	@TempDir
	Path dir;
	private Process timer;
	private Core core;

	/**
	 * Starts the stand-in in a fresh working folder and a Core with two cars in a one-round
	 * schedule on two lanes, its timer on serial0, and waits for the timer to connect.
	 */
	private FinishLineInterface connect(FinishLine finishLine, String lanes) throws Exception {
		startTimer(finishLine, lanes);
		Field devicePathField = JTermiosImpl.class.getDeclaredField("DEVICE_DIR_PATH");
		devicePathField.setAccessible(true);
		devicePathField.set(null, dir + "/dev/");
		System.setProperty("purejavacomm.portnamepattern", "serial.");

		// The settings are read at start, as the program reads those saved by its last run. Port
		// discovery, which lists ports beside the connection every second, is off: the port list is
		// not what these tests check, and with it on they failed now and then in a loaded full run.
		new ObjectMapper().writeValue(SETTINGS.toFile(), Map.of("track_lanecount", 2, "finishline_finishline",
				finishLine, "finishline_config_port", "serial0", "advanced_portdiscoveryenabled", false));
		core = FX.call(() -> {
			Core c = new Core(new DerbyPro());
			c.newDerby();
			List<Car> cars = List.of(new Car("Ann", "Rocket", 1, null), new Car("Bob", "Comet", 2, null));
			c.getDerby().getCars().addAll(cars);
			NeonSchedule.NeonScheduleTask task = new NeonSchedule.NeonScheduleTask(1, cars, 2);
			task.run();
			c.getDerby().setSchedule(task.get());
			return c;
		});
		FinishLineInterface finishLineInterface = core.getFinishLineInterface();
		FX.await(() -> finishLineInterface.isConnected() && finishLineInterface.isReady());
		return finishLineInterface;
	}

	private void startTimer(FinishLine finishLine, String lanes) throws Exception {
		timer = new ProcessBuilder("python3", Paths.get("stubs/timer.py").toAbsolutePath().toString(),
				finishLine == FinishLine.THE_JUDGE ? "judge" : "microwizard", "--lanes", lanes).directory(dir.toFile())
				.redirectError(ProcessBuilder.Redirect.appendTo(dir.resolve("timer.log").toFile())).start();
		FX.await(() -> Files.exists(dir.resolve("dev/serial0")));
	}

	/**
	 * Starts the derby and waits until the timer is armed again after the lane count check.
	 */
	private void startDerby(FinishLineInterface finishLine) throws Exception {
		FX.run(() -> core.setDerbyRunning(true));
		FX.await(() -> finishLine.isReady()
				&& (finishLine.getLaneCount() == 2 || finishLine instanceof MicroWizardFinishLineInterface));
	}

	private void release(String times) throws Exception {
		timer.getOutputStream().write((times + "\n").getBytes());
		timer.getOutputStream().flush();
	}

	@AfterEach
	void stop() throws Exception {
		if (core != null) {
			FX.run(() -> core.getFinishLineInterface().stop());
		}
		timer.destroy();
		timer.waitFor();
		Files.deleteIfExists(SETTINGS);
	}

	@ParameterizedTest
	@EnumSource(FinishLine.class)
	void timerRecordsTheHeatsLaneTimesAndFinishesIt(FinishLine finishLine) throws Exception {
		FinishLineInterface finishLineInterface = connect(finishLine, "2");
		startDerby(finishLineInterface);
		Heat heat = core.getRunningSchedule().getCurrentHeat();
		release("1.25 1.5");

		FX.await(() -> heat.isFinished() && heat.getLanes().get(1).getTime() == 1.5);
		assertEquals(1.25, heat.getLanes().get(0).getTime());
		assertEquals(Core.HeatState.SHOWING, core.getHeatState());
	}

	@Test
	void laneCountMismatchStopsTheDerby() throws Exception {
		List<Core.InvalidLaneCountEvent> events = new ArrayList<>();
		FinishLineInterface finishLine = connect(FinishLine.THE_JUDGE, "3");
		FX.run(() -> core.setOnInvalidLaneCount(events::add));
		FX.await(() -> finishLine.getLaneCount() == 3);
		FX.run(() -> core.setDerbyRunning(true));

		FX.await(() -> !core.isDerbyRunning());
		assertEquals(3, events.get(0).getFinishLineLaneCount());
		assertEquals(2, events.get(0).getExpected());
	}

	@ParameterizedTest
	@EnumSource(FinishLine.class)
	void heatWithoutFinishIsCancelledByTheCarTimeout(FinishLine finishLine) throws Exception {
		List<Object> timeouts = new ArrayList<>();
		FinishLineInterface finishLineInterface = connect(finishLine, "2");
		FX.run(() -> {
			core.getSettings().setRace_cartimeout(1);
			core.setOnCarTimeout(timeouts::add);
		});
		startDerby(finishLineInterface);
		Heat heat = core.getRunningSchedule().getCurrentHeat();
		release("0.5 -");

		FX.await(() -> core.getHeatState() == Core.HeatState.RUNNING);
		FX.await(() -> timeouts.size() == 1 && core.getHeatState() == Core.HeatState.READY);
		assertFalse(heat.isFinished());
		assertTrue(Double.isNaN(heat.getLanes().get(0).getTime()));
		assertEquals(heat, core.getRunningSchedule().getCurrentHeat());

		release("0.5 0.75");
		FX.await(() -> heat.isFinished() && heat.getLanes().get(1).getTime() == 0.75);
	}

	/**
	 * The timer's cable pulled while a heat runs and plugged in again: the finish line shows it
	 * disconnected, the car timeout cancels the heat on the timer that is gone, then the finish
	 * line connects again by itself and times the heat, with no uncaught error on the way.
	 */
	@ParameterizedTest
	@EnumSource(FinishLine.class)
	void unpluggedTimerConnectsAgainWhenItIsBack(FinishLine finishLine) throws Exception {
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
		FinishLineInterface finishLineInterface = connect(finishLine, "2");
		FX.run(() -> core.getSettings().setRace_cartimeout(1));
		startDerby(finishLineInterface);
		Heat heat = core.getRunningSchedule().getCurrentHeat();
		release("0.5 -");
		FX.await(() -> core.getHeatState() == Core.HeatState.RUNNING);
		timer.destroy();
		timer.waitFor();
		FX.await(() -> !finishLineInterface.isConnected() && core.getHeatState() == Core.HeatState.READY);

		startTimer(finishLine, "2");
		FX.await(() -> finishLineInterface.isConnected() && finishLineInterface.isReady());
		release("0.25 0.5");
		FX.await(() -> heat.isFinished() && heat.getLanes().get(1).getTime() == 0.5);
		assertEquals(List.of(), errors);
	}
}
