/*
 * Boolean JavaFX property that starts at its constructor value and remembers that value as the
 * default. Because set takes a primitive, a null default throws NullPointerException when unboxed.
 */
package com.solritia.commons.property;

import javafx.beans.property.SimpleBooleanProperty;

public class DefaultableBooleanProperty extends SimpleBooleanProperty implements DefaultableProperty<Boolean> {
	private final Boolean defaultValue;

	public DefaultableBooleanProperty(Boolean defaultValue) {
		this.defaultValue = defaultValue;
		set(defaultValue);
	}

	@Override
	public Boolean getDefaultValue() {
		return defaultValue;
	}

}
