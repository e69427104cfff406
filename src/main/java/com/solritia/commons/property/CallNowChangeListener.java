/*
 * ChangeListener that runs the no-argument changed() once from its constructor and again on each
 * change. The observable and its old and new values are discarded.
 */
package com.solritia.commons.property;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public abstract class CallNowChangeListener implements ChangeListener {
	public CallNowChangeListener() {
		changed();
	}
	
	@Override
	public final void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
		changed();
	}

	/**
	 * Runs every time the value changes
	 */
	public abstract void changed();
}
