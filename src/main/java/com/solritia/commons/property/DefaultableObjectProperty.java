/*
 * Generic object property that starts at its constructor value and keeps that value, possibly
 * null, as the default it reports.
 */
package com.solritia.commons.property;

import javafx.beans.property.SimpleObjectProperty;

public class DefaultableObjectProperty<T> extends SimpleObjectProperty<T> implements DefaultableProperty<T> {
	private final T defaultValue;

	public DefaultableObjectProperty(T defaultValue) {
		this.defaultValue = defaultValue;
		set(defaultValue);
	}

	@Override
	public T getDefaultValue() {
		return defaultValue;
	}
}
