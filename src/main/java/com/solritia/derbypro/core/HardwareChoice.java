/*
 * Hardware options whose toString gives a display label, such as "Light Tree".
 */
package com.solritia.derbypro.core;

public enum HardwareChoice {
	NONE("None"),
	LIGHT_TREE("Light Tree"),
	SOLENOID("Solenoid");
	
	private final String name;
	
	private HardwareChoice(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
