package com.solritia.commons.ui.gui.javafx;

import com.solritia.commons.Commons;
import com.solritia.commons.clientportal.User;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

/**
 * The dialog used to display the login prompt.
 */
public class LoginDialog extends Dialog<Pair<String, String>> {
	/**
	 * The response from the dialog when the user
	 * chooses to use a demo user. Pair key is username,
	 * value is password.
	 */
	public static final Pair<String, String> DEMO_RESPONSE = new Pair<>("", "");
	/**
	 * The user that is returned when the user
	 * chooses to use a demo user.
	 */
	public static final User DEMO_USER = new User();
	
	/**
	 * @param isRetry whether the dialog should display
	 * text that the previously attempted credentials
	 * were incorrect and the user should try again.
	 */
	public LoginDialog(boolean isRetry) {
		setTitle(Commons.getResourceBundle().getString("commons.login.title"));
		// With isRetry, the retry text comes first, separated by a blank line from the regular
		// message.
		String message = "";
		if (isRetry) {
			message += Commons.getResourceBundle().getString("commons.login.retrymessage");
			message += "\n\n";
		}
		message += Commons.getResourceBundle().getString("commons.login.message");
		
		setHeaderText(message);
		// Set the button types.
		ButtonType loginButtonType = new ButtonType(Commons.getResourceBundle().getString("commons.login.login"), ButtonBar.ButtonData.OK_DONE);
		ButtonType demoButtonType = new ButtonType(Commons.getResourceBundle().getString("commons.login.demo"), ButtonBar.ButtonData.LEFT);
		// The demo button has ButtonData.LEFT, so the button bar places it apart on the left.
		getDialogPane().getButtonTypes().addAll(demoButtonType, loginButtonType, ButtonType.CANCEL);
		
		// Create the username and password labels and fields.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 150, 10, 10));
		
		TextField username = new TextField();
		username.setPromptText(Commons.getResourceBundle().getString("commons.login.username.prompt"));
		PasswordField password = new PasswordField();
		password.setPromptText(Commons.getResourceBundle().getString("commons.login.password.prompt"));
		
		grid.add(new Label(Commons.getResourceBundle().getString("commons.login.username")), 0, 0);
		grid.add(username, 1, 0);
		grid.add(new Label(Commons.getResourceBundle().getString("commons.login.password")), 0, 1);
		grid.add(password, 1, 1);
		
		// Enable/Disable login button depending on whether a username and password were entered.
		Node loginButton = getDialogPane().lookupButton(loginButtonType);
		// Login stays disabled until both fields hold text.
		loginButton.disableProperty().bind(username.textProperty().isEmpty().or(password.textProperty().isEmpty()));
		
		getDialogPane().setContent(grid);
		
		// Request focus on the username field by default, once the dialog shows.
		setOnShown(event -> username.requestFocus());
		
		// Convert the result to a username-password-pair when the login button is clicked.
		setResultConverter(dialogButton -> {
			if (dialogButton == loginButtonType) {
				return new Pair<>(username.getText(), password.getText());
			}else if (dialogButton == demoButtonType) {
				return DEMO_RESPONSE;
			}
			
			// Cancel or closing the window gives null, which showAndWait reports as an empty
			// Optional.
			return null;
		});
	}
	
	/**
	 * Displays the login prompt to the user and waits for the user to login.
	 * @return the user that the user logged in as, or null if the user cancelled logging in.
	 */
	public User prompt() {
		Optional<Pair<String, String>> result = showAndWait();
		
		if (result.isPresent()) {
			// Compared by reference. Only the demo button yields this exact instance, while a
			// login result is always a new Pair.
			if (result.get() == DEMO_RESPONSE) {
				// The same shared User instance is returned for every demo login.
				return DEMO_USER;
			}else {
				// Credentials are passed on as entered, with no check here.
				return new User(result.get().getKey(), result.get().getValue());
			}
		}
		
		return null;
	}
}
