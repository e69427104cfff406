/*
 * Setting edited through a ToggleSwitch; the switch's selected state is the value bound to the
 * settings property.
 */
package com.solritia.commons.settings;

import org.controlsfx.control.ToggleSwitch;

public class CheckBoxSetting extends Setting {
	private ToggleSwitch toggleSwitch = new ToggleSwitch();

	public CheckBoxSetting() {
		initialize(toggleSwitch.selectedProperty(), toggleSwitch);
	}
}
