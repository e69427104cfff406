/*
 * A confirmation alert with yes, no and cancel buttons, labelled from the commons resource bundle.
 * Its prompt blocks until the user chooses and returns the choice as an enum value.
 */
package com.solritia.commons.ui.gui.javafx;

import com.solritia.commons.Commons;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class YesNoCancelDialog extends Alert {
    public enum YesNoCancelOption {
        YES,
        NO,
        CANCEL
    }

    /**
     * Each dialog instance builds its own button types, so prompt can compare results against them
     * by reference.
     */
    private ButtonType yesButton = new ButtonType(Commons.getResourceBundle().getString("commons.yesnocanceldialog.yes"));
    private ButtonType noButton = new ButtonType(Commons.getResourceBundle().getString("commons.yesnocanceldialog.no"));
    private ButtonType cancelButton = new ButtonType(Commons.getResourceBundle().getString("commons.yesnocanceldialog.cancel"));

    public YesNoCancelDialog() {
        super(Alert.AlertType.CONFIRMATION);
        getButtonTypes().setAll(yesButton, noButton, cancelButton);
    }

    public YesNoCancelOption prompt() {
        Optional<ButtonType> result = showAndWait();

        // Buttons are matched by identity with this instance's fields; any other result counts as
        // CANCEL.
        if (result.get() == yesButton) {
            return YesNoCancelOption.YES;
        } else if (result.get() == noButton) {
            return YesNoCancelOption.NO;
        }

        return YesNoCancelOption.CANCEL;
    }
}
