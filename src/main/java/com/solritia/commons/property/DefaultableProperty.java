/*
 * JavaFX Property that also reports the value it can be reset to.
 */
package com.solritia.commons.property;

import javafx.beans.property.Property;

public interface DefaultableProperty<T> extends Property<T> {
	public T getDefaultValue();
}
