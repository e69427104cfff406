/*
 * Setting edited through a FontSelector, whose chosen-font property is the value bound to the
 * settings property.
 */
package com.solritia.commons.settings;

import com.solritia.commons.ui.gui.javafx.FontSelector;

public class FontSelectorSetting extends Setting {
	private FontSelector fontSelector = new FontSelector();

	public FontSelectorSetting() {
		initialize(fontSelector.chosenFontProperty(), fontSelector);
	}
}
