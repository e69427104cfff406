/*
 * Lays out Setting objects as rows of a grid pane, driven by additions to the observable
 * settingsNodes list. Each added setting gets its settings property bound to the group's. It then
 * gets a label in column 0 and its editor in column 1, or one cell spanning both columns for
 * separators and nested groups. Its visibility follows its hidden flag. Rows come from a counter
 * that only grows, so the grid keeps insertion order. Removal is refused by throwing after
 * unbinding, which makes the list append-only in practice. restoreDefaults walks the list and
 * resets each setting.
 */
package com.solritia.commons.settings;

import com.solritia.commons.ui.gui.javafx.HideableRowGridPane;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class RegularSettingsGroup implements SettingsContainer {
	private ObservableList<Setting> settingsNodes = FXCollections.observableArrayList();
	private ReadOnlyObjectWrapper<HideableRowGridPane> settingsArea = new ReadOnlyObjectWrapper<HideableRowGridPane>(new HideableRowGridPane());
	private StringProperty titleProperty = new SimpleStringProperty();
	/**
	 * Index of the next free grid row. It increases by one for each added setting and is never
	 * decreased, because rows cannot be removed.
	 */
	private int y = 0;
	private ObjectProperty<Settings> settings = new SimpleObjectProperty<Settings>();

	public RegularSettingsGroup() {
		// A 5-pixel gap between columns and between rows of the grid.
		getSettingsArea().setHgap(5);
		getSettingsArea().setVgap(5);
		settingsNodes.addListener((ListChangeListener.Change<? extends Setting> change) -> {
			while (change.next()) {
				if (change.wasAdded()) {
					List<? extends Setting> addedList = change.getAddedSubList();
					for (Setting setting : addedList) {
						// Binding means a later setSettings on this group reaches every child
						// setting, whose own listener then rebinds its editor to the new Settings
						// object.
						setting.settingsProperty().bind(settingsProperty());
						// hidden is read once here; the bindings below keep following it later.
						BooleanProperty hidden = setting.hiddenProperty();

						Label label = new Label(setting.getLabel());
						Region editor = setting.getEditor();

						// Place the setting and label on the pane
						if (setting instanceof Separator || setting instanceof SettingsGroupSetting) { //TODO Change the distinction between separators to something nicer
							// Column 0, row y, spanning 2 columns and 1 row. The label created
							// above is not placed on the pane in this case.
							getSettingsArea().add(setting.getEditor(), 0, y, 2, 1);
						} else {
							getSettingsArea().add(label, 0, y);
							getSettingsArea().add(editor, 1, y);
						}

						// Lets the editor widen with the pane; for the two-column case this is the
						// same region as editor.
						GridPane.setHgrow(setting.getEditor(), Priority.ALWAYS);
						y++;

						// Bind the visibility of the settings to the hidden
						// property
						label.visibleProperty().bind(hidden.not());
						editor.visibleProperty().bind(hidden.not());
					}
				}

				if (change.wasRemoved()) {
					List<? extends Setting> removedList = change.getRemoved();
					for (Setting setting : removedList) {
						// The children are unbound from the group's settings before the exception
						// is thrown.
						setting.settingsProperty().unbind();
					}
					// The listener runs after the list has changed, so the exception reaches the
					// caller of the removing operation with the item already gone from the list.
					throw new RuntimeException("A Setting can not be removed from a RegularSettingsGroup");
				}
			}
		});
	}

	public String getTitle() {
		return titleProperty.get();
	}

	public void setTitle(String title) {
		titleProperty.set(title);
	}

	public StringProperty titleProperty() {
		return titleProperty;
	}

	public HideableRowGridPane getSettingsArea() {
		return settingsArea.get();
	}

	public ReadOnlyObjectProperty<HideableRowGridPane> settingsAreaProperty() {
		return settingsArea.getReadOnlyProperty();
	}

	/**
	 * Restores every setting of this group to its default value
	 */
	void restoreDefaults() {
		// Each setting decides for itself: locked ones return early and nested groups recurse into
		// their own group.
		for (Setting setting : settingsNodes) {
			setting.restoreDefault();
		}
	}

	/**
	 * @return the settingsNodes
	 */
	public ObservableList<Setting> getSettingsNodes() {
		return settingsNodes;
	}

	@Override
	public Settings getSettings() {
		return settings.get();
	}

	@Override
	public void setSettings(Settings settings) {
		this.settings.set(settings);
	}

	@Override
	public ObjectProperty<Settings> settingsProperty() {
		return settings;
	}

}
