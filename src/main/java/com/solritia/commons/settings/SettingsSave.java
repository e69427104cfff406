/*
 * A snapshot of a Settings object as plain fields, which subclasses declare using the same names
 * as the Settings property fields. save copies each property's current value into the matching
 * field, and toSettings builds a fresh instance of the given type and writes the fields back into
 * its properties. Fields whose names contain "this" are skipped as references to enclosing
 * instances.
 */
package com.solritia.commons.settings;

import java.lang.reflect.Field;

import javafx.beans.property.Property;

public class SettingsSave {
	
	@SuppressWarnings("unchecked")
	public void save(Settings settings) {
		
		for(Field settingsSaveField : getClass().getDeclaredFields()) {	
			if(!settingsSaveField.getName().contains("this")) {
				
				try {
					
					settingsSaveField.setAccessible(true);

					// getDeclaredField looks only at the runtime class, so a property inherited
					// from a superclass is not found and the NoSuchFieldException is rethrown as a
					// RuntimeException.
					Field settingsField = settings.getClass().getDeclaredField(settingsSaveField.getName());
					settingsField.setAccessible(true);
					Property<Object> settingProperty = (Property<Object>) settingsField.get(settings);
					
					// For example, a property holding 5 leaves 5 in the save field of the same
					// name; a field type that does not match the value makes set throw
					// IllegalArgumentException.
					settingsSaveField.set(this, settingProperty.getValue());
					
				} catch (IllegalArgumentException | IllegalAccessException |NoSuchFieldException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public Settings toSettings(Class<? extends Settings> settingsType) {
		
		Settings settings;
		
		try {
			// This requires an accessible no-argument constructor.
			settings = settingsType.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException("Constructor must be public: "+ settingsType, e);
		}
		
		for(Field settingsSaveField : getClass().getDeclaredFields()) {	
			if(!settingsSaveField.getName().contains("this")) {
				
				try {
					
					settingsSaveField.setAccessible(true);

					Field settingsField = settings.getClass().getDeclaredField(settingsSaveField.getName());
					settingsField.setAccessible(true);
					Property<Object> settingProperty = (Property<Object>) settingsField.get(settings);
					
					settingProperty.setValue(settingsSaveField.get(this));
					
				} catch (IllegalArgumentException | IllegalAccessException |NoSuchFieldException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		return settings;
		
	}

}
