/*
 * Builds a fixed-size JavaFX window where a user writes a bug report, checks it, asks whether they
 * may be contacted, and mails it through Bug.submitBug. Every label, prompt and priority entry
 * comes from the Commons resource bundle. The constructor places a title field and three text
 * areas in a grid, with a priority box, a log checkbox and the submit button along the bottom. The
 * submit handler reads these controls into a new Bug, whose unfilled fields keep their "None"
 * defaults. The window hides only after the mail is sent.
 */
package com.solritia.commons.bug;

import com.solritia.commons.Commons;
import com.solritia.commons.Toolbox;
import com.solritia.commons.log.Log;
import com.solritia.commons.ui.gui.javafx.ExceptionDialog;

import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.commons.mail.EmailException;

@Deprecated
public class BugSubmitWindow extends Stage {
	/**
	 * These controls are public, and the submit handler reads their values directly when the
	 * button is pressed.
	 */
	public TextArea notesTextArea;
	public TextArea reproduceTextArea;
	public TextArea summaryTextArea;
	public TextField titleField;
	public ComboBox<String> priorityLevel;

	private BorderPane content;

	public BugSubmitWindow() {
		setTitle(Commons.getResourceBundle().getString("commons.bugsubmit.windowtitle"));
		setResizable(false);
		content = new BorderPane();
		Label message = new Label(Commons.getResourceBundle().getString("commons.bugsubmit.message"));
		content.setTop(message);
		GridPane stuff = new GridPane();
		content.setCenter(stuff);
		BorderPane titlePane = new BorderPane();
		Label titleLabel = new Label(Commons.getResourceBundle().getString("commons.bugsubmit.title.title"));
		titlePane.setLeft(titleLabel);
		titleField = new TextField();
		titleField.setPromptText(Commons.getResourceBundle().getString("commons.bugsubmit.title"));
		titlePane.setCenter(titleField);
		stuff.addRow(0, titlePane);
		summaryTextArea = new TextArea();
		summaryTextArea.setPromptText(Commons.getResourceBundle().getString("commons.bugsubmit.summary"));
		stuff.addRow(1,
				new TitledPane(Commons.getResourceBundle().getString("commons.bugsubmit.summary.title"),
						new ScrollPane(summaryTextArea)));
		reproduceTextArea = new TextArea();
		reproduceTextArea.setPromptText(Commons.getResourceBundle().getString("commons.bugsubmit.reproduce"));
		stuff.addRow(2,
				new TitledPane(Commons.getResourceBundle().getString("commons.bugsubmit.reproduce.title"),
						new ScrollPane(reproduceTextArea)));
		notesTextArea = new TextArea();
		notesTextArea.setPromptText(Commons.getResourceBundle().getString("commons.bugsubmit.additional"));
		stuff.addRow(3,
				new TitledPane(Commons.getResourceBundle().getString("commons.bugsubmit.additional.title"),
						new ScrollPane(notesTextArea)));
		HBox extra = new HBox();
		HBox priorityLevelPanel = new HBox();
		Label priorityLevelLabel = new Label(Commons.getResourceBundle().getString("commons.bugsubmit.priority"));
		priorityLevelPanel.getChildren().add(priorityLevelLabel);
		priorityLevel = new ComboBox<String>();
		// The bundle gives the number of entries as text. For a value of 3, the keys
		// commons.bugsubmit.priority.0 through .2 are added in order.
		String priorityLevelNumber = Commons.getResourceBundle().getString("commons.bugsubmit.priority.number");

		// A non-numeric count fails on the first loop check, so it is logged and the box stays
		// empty. The report's priority then stays "None".
		try {
			for (int i = 0; i < Integer.parseInt(priorityLevelNumber); i++) {
				priorityLevel.getItems()
						.add(Commons.getResourceBundle().getString("commons.bugsubmit.priority." + i));
			}
		} catch (NumberFormatException e) {
			Log.exception(e);
		}
		priorityLevelPanel.getChildren().add(priorityLevel);
		extra.getChildren().add(priorityLevelPanel);
		final CheckBox submitLog = new CheckBox(Commons.getResourceBundle().getString("commons.bugsubmit.submitlog"));
		submitLog.tooltipProperty()
				.set(new Tooltip(Commons.getResourceBundle().getString("commons.bugsubmit.submitlog.tooltip")));
		// The log is attached by default. Unticking the box leaves bug.log as "None".
		submitLog.setSelected(true);
		extra.getChildren().add(submitLog);

		Button submitButton = new Button(Commons.getResourceBundle().getString("commons.bugsubmit.submit"));
		submitButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Bug bug = new Bug();
				
				StringBuilder errorMessage = new StringBuilder();
				// The title and the summary must each have at least 10 characters. A 9-character
				// title adds its message, and the alert lists every failed check before the
				// handler returns without sending.
				if(titleField.getText().length() < 10) {
					errorMessage.append(Commons.getResourceBundle().getString("commons.bugsubmit.titleshort") + "\n");
				}
				if(summaryTextArea.getText().length() < 10) {
					errorMessage.append(Commons.getResourceBundle().getString("commons.bugsubmit.summaryshort") + "\n");
				}
				if(errorMessage.length() > 0) {
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setContentText(Commons.getResourceBundle().getString("commons.bugsubmit.errorheader") + errorMessage);
					alert.show();
					return;
				}
				
				
				bug.title = titleField.getText();
				bug.summary = summaryTextArea.getText();
				// Empty optional areas are skipped, so the Bug keeps "None" instead of an empty
				// string.
				if (reproduceTextArea.getText().length() > 0) {
					bug.stepsToReproduce = reproduceTextArea.getText();
				}
				if (notesTextArea.getText().length() > 0) {
					bug.additionalNotes = notesTextArea.getText();
				}
				// With no entry chosen the "None" default stays.
				if (priorityLevel.getValue() != null) {
					bug.priority = priorityLevel.getValue();
				}
				if (submitLog.isSelected()) {
					bug.log = Log.getLog();
				}
				// Any answer other than OK falls through to the end of the handler. Nothing is
				// sent and the window stays open.
				Alert allowContact = new Alert(Alert.AlertType.CONFIRMATION);
				allowContact.setContentText(Commons.getResourceBundle().getString("commons.bugsubmit.contact"));
				allowContact.setTitle(Commons.getResourceBundle().getString("commons.bugsubmit.contact.title"));
				// showAndWait blocks until the alert closes. The result is empty if the alert is
				// closed without a button.
				Optional<ButtonType> ret = allowContact.showAndWait();
				// a confirmation alert offers OK and Cancel
				if (ret.isPresent() && ret.get() == ButtonType.OK) {
					// The bundle string becomes the dialog's initial editable text.
					TextInputDialog enterEmail = new TextInputDialog(
							Commons.getResourceBundle().getString("commons.bugsubmit.emailinput"));
					enterEmail.setTitle(Commons.getResourceBundle().getString("commons.bugsubmit.emailinput.title"));

					// Cancelling the address dialog gives null and abandons the submission, with
					// the window and its text kept.
					String enteredEmail = enterEmail.showAndWait().orElse(null);
					if (enteredEmail == null) {
						return;
					}
					bug.emailAddress = enteredEmail;
					try {
						// The window hides only if sending succeeds. On failure, the stack trace
						// is logged and shown in an ExceptionDialog, and the filled-in window
						// stays open so the user can try again.
						bug.submitBug();
						hide();
					} catch (EmailException e) {
						Log.bad(Toolbox.getStackTrace(e));
						ExceptionDialog exceptionDialog = new ExceptionDialog(e);
						exceptionDialog.show();
					}
					return;
				}
				
				
			}
		});
		extra.getChildren().add(submitButton);
		content.setBottom(extra);

		setScene(new Scene(content));
		// Fits the stage to the laid-out content, since the user cannot resize it.
		sizeToScene();
	}
}
