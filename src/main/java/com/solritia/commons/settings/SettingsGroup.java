/*
 * A settings page that is also a node in a tree of pages. Each group owns a tree item holding
 * itself, and its child list is mirrored into that item's children by syncSettingTreeLists. Every
 * child added to the list has its settings property bound to this group's, so one Settings
 * instance set at the top flows down the whole tree; removing a child unbinds it.
 */
package com.solritia.commons.settings;

import java.util.List;

import javafx.beans.DefaultProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

@DefaultProperty("settingsNodes")
public class SettingsGroup extends RegularSettingsGroup {

	/**
	 * The item's value is this group, so selecting it in a TreeView yields the group itself.
	 */
	private TreeItem<SettingsGroup> node = new TreeItem<SettingsGroup>(this);
	private ObservableList<SettingsGroup> settingsGroups = FXCollections
			.observableArrayList();

	public SettingsGroup() {

		syncSettingTreeLists(getSettingsGroups(), node);

		settingsGroups
				.addListener((ListChangeListener<SettingsGroup>) change -> {
					while (change.next()) {
						if (change.wasAdded()) {
							List<? extends SettingsGroup> addedList = change
									.getAddedSubList();
							for (SettingsGroup settingsGroup : addedList) {
								settingsGroup.settingsProperty().bind(
										settingsProperty());
							}
						}
						if (change.wasRemoved()) {
							List<? extends SettingsGroup> removedList = change
									.getRemoved();
							for (SettingsContainer settingsGroup : removedList) {
								// After unbinding, the removed child keeps the last Settings value
								// it had rather than going back to null.
								settingsGroup.settingsProperty().unbind();
							}
						}
					}
				});

	}

	/**
	 * Keeps the children of the given tree item in sync with the given list of
	 * settings groups.
	 */
	public static void syncSettingTreeLists(
			ObservableList<SettingsGroup> settingsGroups,
			TreeItem<SettingsGroup> node) {
		// Only changes made after this call are mirrored, so groups already in the list get no
		// tree item; both callers pass a list that is still empty.
		settingsGroups.addListener((ListChangeListener<SettingsGroup>) change -> {
			while (change.next()) {
				if (change.wasAdded()) {
					List<? extends SettingsGroup> addedList = change
							.getAddedSubList();
					for (SettingsGroup settingsGroup : addedList) {
						node.getChildren().add(settingsGroup.getNode());
					}
				}
				if (change.wasRemoved()) {
					List<? extends SettingsGroup> removedList = change
							.getRemoved();
					for (SettingsGroup settingsGroup : removedList) {
						// Removal matches each group's own tree item, so a group must be removed
						// from the same list it was added to.
						node.getChildren().remove(settingsGroup.getNode());
					}
				}
			}
		});
	}

	TreeItem<SettingsGroup> getNode() {
		return node;
	}

	public ObservableList<SettingsGroup> getSettingsGroups() {
		return settingsGroups;
	}

	@Override
	public String toString() {
		// TreeView's default cells show this text, so the tree lists groups by title.
		return getTitle();
	}

}
