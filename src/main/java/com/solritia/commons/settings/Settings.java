package com.solritia.commons.settings;

import java.lang.reflect.Field;
import java.util.Observable;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Settings is the model from the MVC architecture.
 * <p>
 * {@link #initialize()} registers a listener on every property field declared
 * by the subclass (fields ending in "DEFAULT" are skipped), so that observers
 * are notified whenever any of the properties changes.
 */
public class Settings extends Observable {

	private boolean initialized = false;

	protected void initialize() {
		ChangeListener<Object> changeListener = new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue<? extends Object> observable,
					Object oldValue, Object newValue) {
				// Without setChanged(), notifyObservers() sends nothing.
				setChanged();
				notifyObservers();
			}
		};

		// Only fields declared by the runtime class are scanned, so properties inherited from an
		// intermediate superclass get no listener.
		for (Field field : getClass().getDeclaredFields()) {

			if (field.getName().endsWith("DEFAULT")) {
				continue;
			}

			Property<?> property;
			try {
				// skip synthetic references to enclosing instances
				if (!field.getName().contains("this")) {
					field.setAccessible(true);
					// Every field left after the filters must hold a non-null Property. Any other
					// type throws an uncaught ClassCastException, and null throws a
					// NullPointerException.
					property = (Property<?>) field
							.get(this);
					property.addListener(changeListener);
				}
			} catch (IllegalArgumentException | IllegalAccessException
					| SecurityException e) {
				throw new RuntimeException("Missing default for: "
						+ field.getName(), e);
			}

		}

		initialized = true;
	}

}
