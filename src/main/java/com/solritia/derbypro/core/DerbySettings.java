/*
 * Settings for one derby built on the shared Settings base, adding a derby title whose default is
 * "Pinewood Derby" followed by the full month name and four-digit year at creation.
 */
package com.solritia.derbypro.core;

import com.solritia.commons.property.DefaultableStringProperty;
import com.solritia.commons.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DerbySettings extends Settings {
	/**
	 * The default is computed once, when the settings object is constructed, in the default
	 * locale.
	 */
	private final DefaultableStringProperty general_derbytitle = new DefaultableStringProperty("Pinewood Derby "
			+ new SimpleDateFormat("MMMM yyyy").format(Calendar.getInstance().getTime()));

	public DerbySettings() {
		super();

		initialize();
	}

	public String getGeneral_derbytitle() {
		return general_derbytitle.get();
	}

	public void setGeneral_derbytitle(String general_derbytitle) {
		this.general_derbytitle.set(general_derbytitle);
	}

	public DefaultableStringProperty general_derbytitleProperty() {
		return general_derbytitle;
	}

}
