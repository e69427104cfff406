/*
 * Checks the scheduling core without opening any window. A NeonScheduleTask for seven cars, two
 * rounds and three lanes is run on the FX thread, and the schedule it returns is checked for its
 * heat count, for distinct cars in each heat and for even racing in each round, then postponed. A
 * second test fills a LaneStatistic with lane times, one of them NaN, and checks that the minimum,
 * maximum and average leave the NaN out.
 */
package com.solritia.derbypro.core.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritia.derbypro.FX;
import com.solritia.derbypro.core.Car;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScheduleTest {
	@Test
	void neonScheduleRacesEveryCarAsOftenInEachRound() throws Exception {
		List<Car> cars = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			cars.add(new Car("d" + i, "n" + i, i, null));
		}
		// Worked number: 7 cars on 3 lanes give 21 lane slots per round, so there are 7 heats of 3
		// per round and 14 heats over 2 rounds, and each car races 3 times per round.
		NeonSchedule.NeonScheduleTask task = new NeonSchedule.NeonScheduleTask(2, cars, 3);
		// The task is run and read inside one FX.call, so the schedule is built on the FX thread
		// and then handed back to the test thread.
		NeonSchedule schedule = FX.call(() -> {
			task.run();
			return task.get();
		});

		assertEquals(3, schedule.getLaneCount());
		assertEquals(14, schedule.getHeats().size());
		for (int round = 0; round < 2; round++) {
			List<Car> raced = new ArrayList<>();
			for (RoundHeatSchedule.RoundHeatHeat heat : schedule.getHeats()) {
				if (heat.getRound() != round) {
					continue;
				}
				List<Car> inHeat = new ArrayList<>();
				heat.getLanes().forEach(lane -> inHeat.add(lane.getCar()));
				assertEquals(3, inHeat.size());
				// A HashSet drops duplicates, so a size of 3 means three distinct cars.
				assertEquals(3, new HashSet<>(inHeat).size(), "a car twice in one heat");
				raced.addAll(inHeat);
			}
			for (Car car : cars) {
				assertEquals(3, raced.stream().filter(c -> c == car).count(), "races of a car in round " + round);
			}
		}

		// Two cars cannot fill three lanes, and the constructor itself throws, before run is ever
		// called.
		assertThrows(NeonSchedule.NeonScheduleTask.TooManyLanesException.class,
				() -> new NeonSchedule.NeonScheduleTask(1, cars.subList(0, 2), 3));

		// the first heat postponed to the end of the schedule
		FX.run(() -> schedule.postpone(schedule.getMaxPostponeDistance()));
		// After the postpone, the heat that was first, from round 0, sits at index 13, the last
		// place, while the round and per-round heat counts stay 2 and 7.
		assertEquals(0, schedule.getHeats().get(13).getRound());
		assertEquals(2, schedule.getRoundCount());
		assertEquals(7, schedule.getHeatCountPerRound());
	}

	@Test
	void statisticSkipsLanesWithoutTime() throws Exception {
		LaneStatistic statistic = new LaneStatistic(0);
		// With no times yet the average is NaN.
		assertTrue(Double.isNaN(statistic.getAverageTime()));

		FX.run(() -> {
			for (double time : new double[] { 3.0, Double.NaN, 5.0, 4.0 }) {
				Lane lane = new Lane();
				lane.setTime(time);
				statistic.getTimes().add(lane);
			}
		});
		FX.settle();

		assertEquals(3.0, statistic.getMinimumTime());
		assertEquals(5.0, statistic.getMaximumTime());
		// Worked number: 3, 5 and 4 give a minimum of 3, a maximum of 5 and an average of 4; if
		// the NaN were counted the average would be NaN.
		assertEquals(4.0, statistic.getAverageTime());
	}
}
