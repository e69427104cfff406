/*
 * Drives the SettingsPane of the options window. Two spinner settings are found by key with the
 * recursive helper and set through their value factories, and the lane count must reach the core
 * settings at once. Then the tree item of the group holding the lane count is selected, its
 * restore-defaults button is pressed and the confirmation is answered OK. Afterwards the lane
 * count is back at 2, while the top margin, which lies outside that group, keeps 30.0.
 */
package com.solritia.derbypro.ui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solritia.commons.settings.Setting;
import com.solritia.commons.settings.SettingsGroup;
import com.solritia.commons.settings.SettingsGroupSetting;
import com.solritia.commons.settings.SettingsPane;
import com.solritia.commons.settings.SpinnerSetting;
import com.solritia.derbypro.FX;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class OptionsWindowTest extends GUITestBase {
	@Test
	@SuppressWarnings("unchecked")
	void settingEditsCoreSettingsAndRestoreDefaultsResetsItsGroup() throws Exception {
		SettingsPane pane = fx(() -> (SettingsPane) gui.getOptionsWindowStage().getScene().lookup("#settingsPane"));
		SpinnerSetting laneCount = (SpinnerSetting) setting(pane.getSettingsGroups(), "track.lanecount");
		SpinnerSetting topMargin = (SpinnerSetting) setting(pane.getSettingsGroups(), "appearance.derbydisplay.topmargin");
		FX.run(() -> {
			((SpinnerValueFactory<Integer>) laneCount.getValueFactory()).setValue(5);
			((SpinnerValueFactory<Double>) topMargin.getValueFactory()).setValue(30.0);
		});
		assertEquals(5, core.getSettings().getTrack_lanecount());

		// restores the track group's defaults, answering OK to the confirmation
		FX.run(() -> {
			gui.getOptionsWindowStage().show();
			TreeView<SettingsGroup> tree = (TreeView<SettingsGroup>) pane.lookup(".tree-view");
			for (TreeItem<SettingsGroup> item : tree.getRoot().getChildren()) {
				if (item.getValue().getSettingsNodes().contains(laneCount)) {
					tree.getSelectionModel().select(item);
				}
			}
		});
		// Fired through Platform.runLater so the test thread does not wait for the press to
		// finish; the FX.run that follows then looks for the confirmation among the open windows.
		Platform.runLater(() -> ((Button) pane.lookup("#restoreDefaultsButton")).fire());
		FX.run(() -> {
			// A copy is iterated because pressing OK closes the dialog and changes the window
			// list.
			for (Window window : List.copyOf(Window.getWindows())) {
				if (window.getScene().getRoot() instanceof DialogPane dialogPane) {
					((Button) dialogPane.lookupButton(ButtonType.OK)).fire();
				}
			}
		});
		FX.settle();
		// Both the core setting and the spinner show the default again.
		assertEquals(2, core.getSettings().getTrack_lanecount());
		assertEquals(2, laneCount.getValueFactory().getValue());
		// The top margin belongs to another group, so restoring the track group's defaults leaves
		// it at 30.0.
		assertEquals(30.0, core.getSettings().getAppearance_derbydisplay_topmargin());
	}

	/**
	 * The setting with the given key, looked for in the groups and in their titled sub-groups.
	 */
	private static Setting setting(List<?> nodes, String key) {
		// The search is depth first and returns the first setting whose key matches, checking a
		// node itself before its children.
		for (Object node : nodes) {
			if (node instanceof Setting setting && key.equals(setting.getKey())) {
				return setting;
			}
			// Nodes that are neither a group nor a sub-group have no children, and the empty list
			// ends the recursion there.
			List<?> children = node instanceof SettingsGroup group ? group.getSettingsNodes()
					: node instanceof SettingsGroupSetting sub ? sub.getSettingsNodes() : List.of();
			Setting found = setting(children, key);
			if (found != null) {
				return found;
			}
		}
		// Null when no key matches at any depth; callers cast the result without checking it.
		return null;
	}
}
