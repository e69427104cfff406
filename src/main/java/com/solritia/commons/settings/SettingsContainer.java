/*
 * Contract for objects whose Settings model is held in a bindable JavaFX property.
 */
package com.solritia.commons.settings;

import javafx.beans.property.ObjectProperty;

public interface SettingsContainer  {

	public abstract Settings getSettings();

	public abstract void setSettings(Settings settings);

	public abstract ObjectProperty<Settings> settingsProperty();

}
