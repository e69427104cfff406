/*
 * A confirmation alert with yes and no buttons, labelled from the commons resource bundle. Its
 * prompt blocks until the user chooses and returns the choice as an enum value.
 */
package com.solritia.commons.ui.gui.javafx;

import com.solritia.commons.Commons;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class YesNoDialog extends Alert {
    public enum YesNoOption {
        YES,
        NO
    }

    private ButtonType yesButton = new ButtonType(Commons.getResourceBundle().getString("commons.yesnodialog.yes"));
    private ButtonType noButton = new ButtonType(Commons.getResourceBundle().getString("commons.yesnodialog.no"));

    public YesNoDialog() {
        super(Alert.AlertType.CONFIRMATION);
        getButtonTypes().setAll(yesButton, noButton);
    }

    public YesNoOption prompt() {
        Optional<ButtonType> result = showAndWait();
        // Only the yes button, compared by identity, gives YES; every other result becomes NO.
        if (result.get() == yesButton) {
            return YesNoOption.YES;
        }

        return YesNoOption.NO;
    }
}
