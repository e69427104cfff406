/*
 * Base for one editable entry. A subclass calls initialize with a control and the property that
 * control edits. Setting then wraps the control, disables it while locked, and two-way binds the
 * value to a property looked up from a Settings object. That lookup function comes from
 * Toolbox.getFunction with a name built from the key, e.g. "ui.size" becomes "ui_sizeProperty".
 * When the settings object changes, the value is unbound from the old object and bound to the new
 * one. restoreDefault writes the looked-up property's default back into it.
 */
package com.solritia.commons.settings;

import com.solritia.commons.Toolbox;
import com.solritia.commons.log.Log;
import com.solritia.commons.property.DefaultableProperty;

import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Control;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;

public abstract class Setting {
	/**
	 * Raw property of the editor control; null until initialize has run.
	 */
	protected Property valueProperty;
	private StringProperty key = new SimpleStringProperty();
	private ObjectProperty<Function<Settings, DefaultableProperty<?>>> settingProperty = new SimpleObjectProperty<Function<Settings, DefaultableProperty<?>>>();
	private StringProperty label = new SimpleStringProperty();
	private StringProperty disabledTooltipText = new SimpleStringProperty();
	private Control editor;
	/**
	 * The editor is placed inside this pane, and the disabled-state tooltip is set on the pane
	 * rather than on the editor.
	 */
	private SplitPane editorWraper = new SplitPane();
	private BooleanProperty hidden = new SimpleBooleanProperty(false);
	private ObjectProperty<Settings> settings = new SimpleObjectProperty<Settings>();
	/**
	 * Starts false, so a new setting is editable.
	 */
	private BooleanProperty locked = new SimpleBooleanProperty();

	public Setting() {
		key.addListener((observableValue, oldValue, newValue) -> {
			// Runs on every key change. A null key would throw NullPointerException at replace, so
			// the key cannot be reset to null after being set.
			settingProperty.set(Toolbox.getFunction(newValue.replace('.', '_') + "Property"));
		});
	}

	public BooleanProperty lockedProperty() {
		return locked;
	}

	public boolean isLocked() {
		return lockedProperty().get();
	}

	public void setLocked(boolean locked) {
		lockedProperty().set(locked);
	}

	/**
	 * Must run before a Settings object is assigned, since the listener that binds the value is
	 * registered here. An assignment made earlier is not seen, and no binding is created for it.
	 */
	protected void initialize(Property valueProperty, Control editor) {
		this.editor = editor;

		// When locked, disable editor
		editor.disableProperty().bind(lockedProperty());

		// Add the editor to a holder pane
		editorWraper.setStyle("-fx-box-border: transparent;");
		editorWraper.getItems().add(editor);

		// Show some information about a disabled component
		editor.disableProperty().addListener((observableValue, oldDisable, disable) -> {
			if (disable) {
				// set a tooltip
				editorWraper.setTooltip(new Tooltip(getDisabledTooltipText()));
			} else {
				// remove a tooltip
				editorWraper.setTooltip(null);
			}
		});

		// Configure data source
		this.valueProperty = valueProperty;
		settingsProperty().addListener((observableValue, oldSettings, newSettings) -> {

			// Without a key there is nothing to look up, so the miss is logged and no binding is
			// made, although the settings field has already changed.
			if (getKey() == null) {
				Log.bad("Missing setting: " + getLabel());
				return;
			}
			// Bind ui component to settings file, in place of the replaced one
			if (oldSettings != null) {
				// Unbinding first keeps the control from staying tied to the previous Settings
				// object.
				this.valueProperty.unbindBidirectional(getSettingProperty().apply(oldSettings));
			}
			Property coreProperty = getSettingProperty().apply(newSettings);
			// bindBidirectional first copies coreProperty's value into the control's property, so
			// the stored value replaces whatever the control showed.
			this.valueProperty.bindBidirectional(coreProperty);
		});
	}

	public String getKey() {
		return key.get();
	}

	public void setKey(String key) {
		this.key.setValue(key);
	}

	public StringProperty keyProperty() {
		return key;
	}

	public ObjectProperty<Function<Settings, DefaultableProperty<?>>> settingPropertyProperty() {
		return settingProperty;
	}

	public Function<Settings, DefaultableProperty<?>> getSettingProperty() {
		return settingProperty.get();
	}

	public void setSettingProperty(Function<Settings, DefaultableProperty<?>> settingProperty) {
		this.settingProperty.set(settingProperty);
	}

	public StringProperty labelProperty() {
		return label;
	}

	public String getLabel() {
		return label.get();
	}

	public void setLabel(String label) {
		this.label.setValue(label);
	}

	/**
	 * Restores this setting to its default value, unless it is locked
	 */
	void restoreDefault() {
		// A locked setting keeps its current value.
		if (isLocked()) {
			return;
		}

		// Nested groups reset all their children; separators have no value. Any other setting
		// looks up its property in the current Settings object and writes its default back.
		if (this instanceof SettingsGroupSetting) {
			((SettingsGroupSetting) this).getSubSettingsGroup().restoreDefaults();
		} else if (this instanceof Separator) {
			// Do Nothing
		} else {
			// Set to default value
			DefaultableProperty property = getSettingProperty().apply(getSettings());
			// The raw DefaultableProperty type allows passing getDefaultValue's result back to
			// setValue without a cast.
			property.setValue(property.getDefaultValue());
		}
	}

	/**
	 * Gives an interface for the user to edit the property. the interface can
	 * take many forms, such as checkbox or choicebox.
	 */
	Region getEditor() {
		// Returns the wrapper pane rather than the bare control; Separator overrides this method.
		return editorWraper;
	}

	public String getDisabledTooltipText() {
		return disabledTooltipText.get();
	}

	public void setDisabledTooltipText(String disabledTooltipText) {
		this.disabledTooltipText.set(disabledTooltipText);
	}

	public StringProperty disabledTooltipTextProperty() {
		return disabledTooltipText;
	}

	public boolean isHidden() {
		return hiddenProperty().get();
	}

	public void setHidden(boolean hidden) {
		hiddenProperty().set(hidden);
	}

	public BooleanProperty hiddenProperty() {
		return hidden;
	}

	public Settings getSettings() {
		return settings.get();
	}

	public void setSettings(Settings settings) {
		this.settings.set(settings);
	}

	public ObjectProperty<Settings> settingsProperty() {
		return settings;
	}

	@Override
	public String toString() {
		// Returns the key, which is null until one is set.
		return getKey();
	}
}
