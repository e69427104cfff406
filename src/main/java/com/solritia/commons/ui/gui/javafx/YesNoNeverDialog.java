/*
 * A confirmation alert with yes, no and never buttons, labelled from the commons resource bundle.
 * Its prompt blocks and reports the pressed button as an enum value.
 */
package com.solritia.commons.ui.gui.javafx;

import com.solritia.commons.Commons;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class YesNoNeverDialog extends Alert {
    public enum YesNoNeverOption {
        YES,
        NO,
        NEVER
    }

    private ButtonType yesButton = new ButtonType(Commons.getResourceBundle().getString("commons.yesnoneverdialog.yes"));
    private ButtonType noButton = new ButtonType(Commons.getResourceBundle().getString("commons.yesnoneverdialog.no"));
    private ButtonType neverButton = new ButtonType(Commons.getResourceBundle().getString("commons.yesnoneverdialog.never"));

    public YesNoNeverDialog() {
        super(Alert.AlertType.CONFIRMATION);
        getButtonTypes().setAll(yesButton, noButton, neverButton);
    }

    public YesNoNeverOption prompt() {
        Optional<ButtonType> result = showAndWait();

        // Yes and never are checked by identity against this dialog's own button types; the no
        // button, or any other result, falls through to NO.
        if (result.get() == yesButton) {
            return YesNoNeverOption.YES;
        } else if (result.get() == neverButton) {
            return YesNoNeverOption.NEVER;
        }

        return YesNoNeverOption.NO;
    }
}
