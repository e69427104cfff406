/*
 * Mirrors finish-line console output into the text area. Whenever the core's finish-line interface
 * changes, the area is cleared and a new byte stream that writes to it is added to that
 * interface's consoles.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.derbypro.core.finishlineinterface.FinishLineInterface;

import java.io.OutputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

public class FinishLineConsoleTabController {
	@FXML
	private TextArea consoleTextArea;

	void initialize(MainGUIController mainGUIController) {
		ChangeListener<FinishLineInterface> finishLineInterfaceChangeListener = (
				observableValue, oldValue, newValue) -> {
			consoleTextArea.setText("");
			newValue.getConsoles().add(new Console(consoleTextArea));
		};
		mainGUIController.getGUI().getCore().finishLineInterfaceProperty()
				.addListener(finishLineInterfaceChangeListener);
		// Running the listener by hand covers the interface already set before the listener was
		// added. A null interface would fail at getConsoles().
		finishLineInterfaceChangeListener.changed(null, null,
				mainGUIController.getGUI().getCore().getFinishLineInterface());
	}

	private static final class Console extends OutputStream {
		private final TextArea output;

		private Console(TextArea ta) {
			this.output = ta;
		}

		@Override
		public void write(int i) {
			// Each byte becomes one char of the same value. The append is posted with runLater
			// because the TextArea may only be changed on the FX thread.
			Platform.runLater(() -> output.appendText(String.valueOf((char) i)));
		}
	}
}
