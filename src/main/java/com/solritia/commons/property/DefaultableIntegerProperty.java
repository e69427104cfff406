/*
 * Integer property initialised to its constructor value, kept as the default. getDefaultValue
 * boxes it as an Integer, matching the interface's Number type.
 */
package com.solritia.commons.property;

import javafx.beans.property.SimpleIntegerProperty;

public class DefaultableIntegerProperty extends SimpleIntegerProperty implements DefaultableProperty<Number> {

	private final int defaultValue;

	public DefaultableIntegerProperty(int defaultValue) {
		this.defaultValue = defaultValue;
		set(defaultValue);
	}

	@Override
	public Integer getDefaultValue() {
		return defaultValue;
	}

}
