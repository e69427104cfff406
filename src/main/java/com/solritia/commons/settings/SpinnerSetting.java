/*
 * A setting edited with a spinner that fills its width and accepts typed input. The value property
 * is not known at construction, so null is passed, and the setting's value property is taken from
 * whichever value factory is installed later.
 */
package com.solritia.commons.settings;

import com.solritia.commons.ui.gui.javafx.ScrollSpinner;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.SpinnerValueFactory;

public class SpinnerSetting extends Setting {
    private ScrollSpinner spinner;

    public SpinnerSetting() {
        spinner = new ScrollSpinner<>();
        spinner.setMaxWidth(Double.MAX_VALUE);
        spinner.setEditable(true);
        initialize(null, spinner);

        // the value property follows the current value factory
        valueFactoryProperty().addListener((observable, oldValue, newValue) -> {
            // A new factory replaces the value property rather than rebinding it, so code holding
            // the previous property stops seeing updates.
            valueProperty = newValue.valueProperty();
        });
    }

    public SpinnerValueFactory<?> getValueFactory() {
        return valueFactoryProperty().get();
    }

    public void setValueFactory(SpinnerValueFactory<?> valueFactory) {
        valueFactoryProperty().set(valueFactory);
    }

    public ObjectProperty<SpinnerValueFactory<?>> valueFactoryProperty() {
        return spinner.valueFactoryProperty();
    }

}
