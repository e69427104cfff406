/*
 * ListChangeListener whose onChanged() runs once at construction and again for each list change,
 * ignoring the Change details.
 */
package com.solritia.commons.property;

import javafx.collections.ListChangeListener;

public abstract class CallNowListChangeListener implements ListChangeListener {

	public CallNowListChangeListener() {
		onChanged();
	}

	@Override
	public final void onChanged(Change change) {
		onChanged();
	}

	public abstract void onChanged();

}
