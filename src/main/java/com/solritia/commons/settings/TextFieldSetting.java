/*
 * A setting edited in a plain text field, whose text property serves as the setting's value.
 */
package com.solritia.commons.settings;

import javafx.scene.control.TextField;

public class TextFieldSetting extends Setting {
    private TextField textField;

    public TextFieldSetting() {
        textField = new TextField();
        initialize(textField.textProperty(), textField);
    }
}
