package com.solritia.commons.settings;

import com.solritia.commons.log.Log;

import javafx.application.Platform;
import javafx.beans.NamedArg;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

public class ChoiceBoxSetting<T> extends Setting {
	private ComboBox<T> comboBox = new ComboBox<T>();

	/**
	 * enumType is a fully qualified class name. An unknown name is logged and rethrown as
	 * IllegalArgumentException.
	 */
	public ChoiceBoxSetting(@NamedArg("enumType") String enumType) throws IllegalArgumentException {
		// Listen to the typing of the combo box
		comboBox.getEditor().setOnKeyPressed(event -> Platform.runLater(() -> {
			comboBox.setValue((T) comboBox.getEditor().getText());
		}));

		// Try loading the class if one was given
		Class<T> enumClass;
		try {
			enumClass = (Class<T>) Class.forName(enumType);
		} catch (ClassNotFoundException e) {
			Log.exception(e);
			throw new IllegalArgumentException("Provided class, " + enumType + ", does not exist", e);
		}

		// If a ComboBox of an enum was created, set values available to those in
		// that enum
		comboBox.getItems().setAll(enumClass.getEnumConstants());

		initialize(comboBox.valueProperty(), comboBox);
	}

	/**
	 * Starts with no items. Fill them through getItems.
	 */
	public ChoiceBoxSetting() {
		// Listen to the typing of the combo box
		comboBox.getEditor().setOnKeyPressed(event -> Platform.runLater(() -> {
			comboBox.setValue((T) comboBox.getEditor().getText());
		}));

		initialize(comboBox.valueProperty(), comboBox);
	}

	public ObservableList<T> getItems() {
		return comboBox.getItems();
	}

	public ComboBox<T> getComboBox() {
		return comboBox;
	}
}
