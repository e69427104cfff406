/*
 * A setting whose editor is a titled border wrapping a nested group of settings. The nested
 * group's settings property is bound to this setting's own, and child settings declared in markup
 * go straight into that group. The border is built only when the label changes, so getEditor
 * returns null until a label is set.
 */
package com.solritia.commons.settings;

import com.solritia.commons.ui.gui.javafx.TitledBorder;

import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;

@DefaultProperty("settingsNodes")
public class SettingsGroupSetting extends Setting implements SettingsContainer {
    private RegularSettingsGroup settingsGroup;
    private TitledBorder border;

    public SettingsGroupSetting() {
        settingsGroup = new RegularSettingsGroup();
        settingsGroup.settingsProperty().bind(settingsProperty());

        labelProperty().addListener((observable, oldValue, newValue) -> {
            // Each label change builds a new border, and the group's settings area moves into it.
            border = new TitledBorder(getLabel());
            border.getContent().add(settingsGroup.getSettingsArea());
        });
    }

    @Override
    Region getEditor() {
        return border;
    }

    public ObservableList<Setting> getSettingsNodes() {
        return settingsGroup.getSettingsNodes();
    }

    public RegularSettingsGroup getSubSettingsGroup() {
        return settingsGroup;
    }

}
