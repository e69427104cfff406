/*
 * A split pane with a tree of settings groups on the left and the selected group's settings on the
 * right. FXML supplies the tree, right side and title label; the constructor then links the
 * top-level group list to the tree's hidden-value root. Selection drives the right side and the
 * title through bindings. Each top-level group has its settings bound to this pane's settings
 * property, and the first group ever added is selected.
 */
package com.solritia.commons.settings;

import com.solritia.commons.Commons;
import com.solritia.commons.ui.gui.javafx.HideableRowGridPane;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.DefaultProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SelectionModel;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;

import org.fxmisc.easybind.EasyBind;

@DefaultProperty("settingsGroups")
public class SettingsPane extends SplitPane {

	private ObservableList<SettingsGroup> settingsGroups = FXCollections
			.observableArrayList();

	public SettingsPane() throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
				"SettingsPane.fxml"), Commons.getResourceBundle());
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		// Loading with this object as both root and controller fills the @FXML fields, which the
		// following lines need to be non-null.
		fxmlLoader.load();

		TreeItem<SettingsGroup> root = new TreeItem<>();
		tree.setRoot(root);
		SettingsGroup.syncSettingTreeLists(settingsGroups, root);

		// The divider position is applied on a later turn of the FX thread rather than during
		// construction.
		Platform.runLater(() -> {
			setDividerPositions(0.25);
		});
		tree.getSelectionModel().selectionModeProperty()
				.set(SelectionMode.SINGLE);
		// The chain follows selection model, then selected item, then its group, then that group's
		// settings area, and falls back to an empty grid when any link is null, for example when
		// nothing is selected.
		rightSide.centerProperty().bind(
				EasyBind.select(tree.selectionModelProperty())
						.select(SelectionModel::selectedItemProperty)
						.select(TreeItem::valueProperty)
						.selectObject(RegularSettingsGroup::settingsAreaProperty)
						.orElse(new HideableRowGridPane()));
		titleLabel.textProperty()
				.bind(EasyBind.select(tree.selectionModelProperty())
						.select(SelectionModel::selectedItemProperty)
						.select(TreeItem::valueProperty)
						.selectObject(RegularSettingsGroup::titleProperty)
						.orElse(""));

		settingsGroups.addListener((ListChangeListener<SettingsGroup>) change -> {
			while (change.next()) {
				if (change.wasAdded()) {
					List<? extends SettingsGroup> addedList = change
							.getAddedSubList();
					for (SettingsGroup settingsGroup : addedList) {
						// The settings field is declared below, but field initializers run before
						// the constructor body, so it is already non-null when this listener
						// fires.
						settingsGroup.settingsProperty().bind(settings);
						// select the first group that is added
						if (first) {
							tree.getSelectionModel().select(
									settingsGroup.getNode());
							first = false;
						}
					}
				}
				if (change.wasRemoved()) {
					List<? extends SettingsGroup> removedList = change
							.getRemoved();
					for (SettingsGroup settingsGroup : removedList) {
						settingsGroup.settingsProperty().unbind();
					}
				}
			}
		});
	}

	/**
	 * Cleared after the first group added to the pane has been selected.
	 */
	private boolean first = true;
	@FXML
	private TreeView<SettingsGroup> tree;
	@FXML
	private BorderPane rightSide;
	@FXML
	private Label titleLabel;

	public ObjectProperty<Settings> settingsProperty() {
		return settings;
	}

	public Settings getSettings() {
		return settings.get();
	}

	public void setSettings(Settings settings) {
		this.settings.set(settings);
	}

	private ObjectProperty<Settings> settings = new SimpleObjectProperty<>();

	public ObservableList<SettingsGroup> getSettingsGroups() {
		return settingsGroups;
	}

	@FXML
	private void onRestoreDefaultsButtonPressed() {

		// Defaults are restored only after the user confirms with OK.
		Alert warning = new Alert(Alert.AlertType.CONFIRMATION);
		warning.setContentText(Commons.getResourceBundle().getString(
				"commons.settings.restoredefaults.confirm"));
		Optional<ButtonType> ret = warning.showAndWait();

		if (ret.get() == ButtonType.OK) {
			// An index of -1 means no item is selected, so nothing is restored.
			if (tree.getSelectionModel().getSelectedIndex() != -1) {
				tree.getSelectionModel().getSelectedItem().getValue()
						.restoreDefaults();
			}
		}
	}
}
