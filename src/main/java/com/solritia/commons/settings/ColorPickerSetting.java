/*
 * Setting edited through a ColorPicker, whose chosen color is the value bound to the settings
 * property.
 */
package com.solritia.commons.settings;

import javafx.scene.control.ColorPicker;

public class ColorPickerSetting extends Setting {
	private ColorPicker colorPicker = new ColorPicker();

	public ColorPickerSetting() {
		initialize(colorPicker.valueProperty(), colorPicker);
	}
}
