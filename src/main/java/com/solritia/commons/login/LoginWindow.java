/*
 * Swing login frame that collects a username and a password in a two-row grid. When the button is
 * pressed, or Enter is hit, the entered values are stored in fields read through getUsername and
 * getPassword. The caller passes a lock object. On the success branch the listener notifies that
 * lock and disposes the window, which wakes a thread that called wait on the lock, as
 * Loginer.login does. The other branches show an error dialog and leave the window open for
 * another attempt.
 */
package com.solritia.commons.login;

import com.solritia.commons.Commons;
import com.solritia.commons.Toolbox;
import com.solritia.commons.log.Log;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

@Deprecated
public class LoginWindow extends JFrame {
	private static final long serialVersionUID = 1L;
	private String password;
	private String username;

	public LoginWindow(final Object lock, final String programName) {
		setSize(370, 150);
		setLocationRelativeTo(null);
		// Closing the window ends the whole application, so a thread waiting on the lock is never
		// woken by a cancel.
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		// label
		JLabel messageLabel = new JLabel(Commons.getResourceBundle().getString("commons.loginwindow.message"));
		getContentPane().add(messageLabel, BorderLayout.NORTH);

		// Login panel
		JPanel loginPanel = new JPanel();
		getContentPane().add(loginPanel, BorderLayout.CENTER);
		loginPanel.setLayout(new GridBagLayout());
		// A single constraints object is reused for every cell. gridx, gridy and weightx are
		// reassigned before each add because the layout copies the constraints at add time. Labels
		// get weight 0 and fields weight 1, so any extra width goes to the fields.
		GridBagConstraints g = new GridBagConstraints();
		g.fill = GridBagConstraints.BOTH;

		// Username
		JLabel usernameLabel = new JLabel(Commons.getResourceBundle().getString("commons.loginwindow.username"));
		g.gridx = 0;
		g.gridy = 0;
		g.weightx = 0;
		loginPanel.add(usernameLabel, g);
		final JTextField textField = new JTextField();
		g.gridx = 1;
		g.weightx = 1;
		loginPanel.add(textField, g);

		// Password
		JLabel lblPassword = new JLabel(Commons.getResourceBundle().getString("commons.loginwindow.password"));
		g.gridx = 0;
		g.gridy = 1;
		g.weightx = 0;
		loginPanel.add(lblPassword, g);
		final JPasswordField passwordField = new JPasswordField();
		g.gridx = 1;
		g.weightx = 1;
		loginPanel.add(passwordField, g);

		JButton loginButton = new JButton(Commons.getResourceBundle().getString("commons.loginwindow.loginButton"));
		getContentPane().add(loginButton, BorderLayout.SOUTH);
		// Makes Enter in either field fire the login button.
		getRootPane().setDefaultButton(loginButton);

		loginButton.addActionListener(new ActionListener() {
			@Override
			@SuppressWarnings("deprecation")
			public void actionPerformed(ActionEvent e) {
				username = textField.getText();
				// getPassword gives a char array, which the loop below copies into the password
				// string one character at a time.
				char[] pass = passwordField.getPassword();
				password = "";
				for (char p : pass) {
					password += p;
				}
				String responce = null;
				Log.normal("Server returned responce code " + responce);
				if (responce == null) {
					Toolbox.showErrorMessage(Commons.getResourceBundle().getString("commons.loginwindow.error"), LoginWindow.this);
				} else if (responce.equals("1")) { // successful login
					// notify must be called while holding the lock's monitor, otherwise it throws
					// IllegalMonitorStateException. username and password are assigned before this
					// point, so the woken thread can read them.
					synchronized (lock) {
						lock.notify();
					}
					dispose();
				} else if (responce.equals("2")) { // user not paid
					Toolbox.showErrorMessage(Commons.getResourceBundle().getString("commons.loginwindow.notPaid"), LoginWindow.this);
				} else if (responce.equals("3")) { // invalid password
					Toolbox.showErrorMessage(Commons.getResourceBundle().getString("commons.loginwindow.invalid"), LoginWindow.this);
				} else { // error
					Toolbox.showErrorMessage(Commons.getResourceBundle().getString("commons.loginwindow.error"), LoginWindow.this);
				}
			}
		});
	}

	/**
	 * Null until the login button has been pressed at least once.
	 */
	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

}
