/*
 * String property initialised to its constructor value, which is kept as the default and returned
 * unchanged by getDefaultValue.
 */
package com.solritia.commons.property;

import javafx.beans.property.SimpleStringProperty;

public class DefaultableStringProperty extends SimpleStringProperty implements DefaultableProperty<String> {
	private final String defaultValue;

	public DefaultableStringProperty(String defaultValue) {
		this.defaultValue = defaultValue;
		set(defaultValue);
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

}
