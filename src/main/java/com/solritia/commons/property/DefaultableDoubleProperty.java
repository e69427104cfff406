/*
 * Double property initialised to its constructor value, kept as the default. getDefaultValue boxes
 * it as a Double, which fits the Number type that DefaultableProperty<Number> requires.
 */
package com.solritia.commons.property;

import javafx.beans.property.SimpleDoubleProperty;

public class DefaultableDoubleProperty extends SimpleDoubleProperty implements DefaultableProperty<Number> {
	private final double defaultValue;

	public DefaultableDoubleProperty(double defaultValue) {
		this.defaultValue = defaultValue;
		set(defaultValue);
	}

	@Override
	public Double getDefaultValue() {
		return defaultValue;
	}
}
