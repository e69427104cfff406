/*
 * Setting displayed as a plain JavaFX separator line. It overrides getEditor to return the bare
 * separator and never calls initialize, so it holds no value and no binding.
 */
package com.solritia.commons.settings;

import javafx.scene.layout.Region;

public class Separator extends Setting {
	private javafx.scene.control.Separator separator = new javafx.scene.control.Separator();
	
	@Override
	public Region getEditor() {
		return separator;
	}

}
