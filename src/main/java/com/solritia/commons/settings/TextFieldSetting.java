package com.solritia.commons.settings;

import javafx.beans.property.Property;
import javafx.scene.control.TextField;

public class TextFieldSetting extends Setting {
    private TextField textField;

    public TextFieldSetting() {
        textField = new TextField();
        // The raw cast lets the String text property serve as the setting's value.
        initialize((Property) textField.textProperty(), textField);
    }
}
