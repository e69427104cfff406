package com.solritia.derbypro.ui.gui;

import javafx.scene.control.TableCell;

/**
 * Shows a time, or nothing when there is none (NaN).
 */
public class TimeTableCell<S> extends TableCell<S, Double> {
	@Override
	protected void updateItem(Double item, boolean empty) {
		super.updateItem(item, empty);
		setText(empty || item == null || Double.isNaN(item) ? null : String.format("%.4f", item));
	}
}
