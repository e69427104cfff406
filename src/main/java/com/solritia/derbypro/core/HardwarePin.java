/*
 * DTR and RTS serial control lines, with toString giving a label that includes the pin.
 */
package com.solritia.derbypro.core;

public enum HardwarePin {
	DTR("DTR (Pin 4)"), RTS("RTS (Pin 7)");

	private final String name;

	private HardwarePin(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
