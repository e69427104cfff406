package com.solritia.commons.ui.gui.javafx;

import com.solritia.commons.Toolbox;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * An error alert whose expandable content is the exception's stack trace.
 */
public class ExceptionDialog extends Alert {
	public ExceptionDialog(Throwable throwable) {
		super(Alert.AlertType.ERROR, String.valueOf(throwable.getMessage()));
		TextArea stackTrace = new TextArea(Toolbox.getStackTrace(throwable));
		stackTrace.setEditable(false);
		getDialogPane().setExpandableContent(stackTrace);
	}
}
