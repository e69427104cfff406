package com.solritia.commons.property;

import javafx.beans.property.SimpleObjectProperty;

/**
 * An object property whose {@link #getBlocking()} waits until a value is set.
 */
public class BlockingObjectProperty<T> extends SimpleObjectProperty<T> {
	@Override
	public synchronized void set(T value) {
		super.set(value);
		notifyAll();
	}

	public synchronized T getBlocking() {
		while (get() == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return get();
	}
}
