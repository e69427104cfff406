/*
 * Lists the schedule kinds, each with a display name, which toString also returns, and a flag for
 * round support; NEON is the only one.
 */
package com.solritia.derbypro.core.schedule;

public enum ScheduleType {
	NEON("Neon Schedule", true);

	private final String name;
	private final boolean roundsSupported;

	private ScheduleType(String name, boolean roundsSupported) {
		this.name = name;
		this.roundsSupported = roundsSupported;
	}

	public String getName() {
		return name;
	}

	public boolean isRoundsSupported() {
		return roundsSupported;
	}

	@Override
	public String toString() {
		return name;
	}
}
