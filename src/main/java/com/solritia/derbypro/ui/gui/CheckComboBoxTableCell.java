/*
 * Table cell for Client rows that shows a CheckComboBox over a shared list of choices and keeps
 * its checked items in two-way sync with the row's ObservableList. One listener copies check
 * changes into the current item, and another, reattached whenever the item changes, mirrors edits
 * to the item back into the checks. A changing flag in each listener stops a change that echoes
 * back from re-entering that same listener.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.derbypro.core.Client;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import org.controlsfx.control.CheckComboBox;

public class CheckComboBoxTableCell<T> extends TableCell<Client, ObservableList<T>> {
	private final CheckComboBox<T> comboBox;
	private ListChangeListener<T> listener;
	// set while checks of a previous item are cleared, so the new item is left untouched
	private boolean clearingChecks = false;

	public static <T> Callback<TableColumn<Client, ObservableList<T>>, TableCell<Client, ObservableList<T>>> forTableColumn(
			ObservableList<T> permissions) {
		// Every cell built by this factory offers the same choices list.
		return column -> new CheckComboBoxTableCell<T>(permissions);
	}

	public CheckComboBoxTableCell(ObservableList<T> choices) {
		comboBox = new CheckComboBox<>(choices);

		comboBox.getCheckModel().getCheckedItems().addListener(new ListChangeListener<T>() {
			boolean changing = false;

			@Override
			public void onChanged(ListChangeListener.Change<? extends T> c) {
				// With no row item there is nothing to write into.
				if (getItem() == null || changing || clearingChecks) {
					return;
				}
				changing = true;
				while (c.next()) {
					if (c.wasAdded()) {
						for (T t : c.getAddedSubList()) {
							// The contains test keeps duplicates out of the item.
							if (!getItem().contains(t)) {
								getItem().add(t);
							}
						}
					}
					if (c.wasRemoved()) {
						for (T t : c.getRemoved()) {
							getItem().remove(t);
						}
					}
				}
				changing = false;
			}

		});

		itemProperty().addListener((observable, oldValue, newValue) -> {
			if (oldValue != null) {
				// Detaching the old listener first stops edits to a previous row's list from
				// changing this cell's checks.
				oldValue.removeListener(listener);

				clearingChecks = true;
				comboBox.getCheckModel().clearChecks();
				clearingChecks = false;
			}
			if (newValue != null) {
				listener = new ListChangeListener<T>() {
					boolean changing = false;

					@Override
					public void onChanged(ListChangeListener.Change<? extends T> c) {
						if (changing) {
							return;
						}
						changing = true;
						while (c.next()) {
							if (c.wasAdded()) {
								for (T t : c.getAddedSubList()) {
									comboBox.getCheckModel().check(t);
								}
							}
							if (c.wasRemoved()) {
								for (T t : c.getRemoved()) {
									comboBox.getCheckModel().clearCheck(t);
								}
							}
						}
						changing = false;
					}

				};

				newValue.addListener(listener);
				// Existing entries are checked after the listener is attached; the check events
				// that follow reach the first listener, whose contains test skips them.
				newValue.forEach(t -> comboBox.getCheckModel().check(t));
			}
		});
	}

	@Override
	protected void updateItem(ObservableList<T> item, boolean empty) {
		super.updateItem(item, empty);

		// Empty rows show no graphic, and filled rows reuse the single comboBox built in the
		// constructor.
		if (empty) {
			setGraphic(null);
		} else {
			setGraphic(comboBox);
		}
	}

	public CheckComboBox<T> getComboBox() {
		return comboBox;
	}
}
