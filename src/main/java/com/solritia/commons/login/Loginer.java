package com.solritia.commons.login;

import com.solritia.commons.SerializeObject;
import com.solritia.commons.log.Log;

import java.io.File;
import java.io.IOException;

@Deprecated
public class Loginer {
	/**
	 * Shows a login window, waits for it and saves the entered login
	 * 
	 * @param programName
	 */
	public static Login login(String programName) {
		Log.normal("Not logged in");
		Object obj = new Object();
		LoginWindow loginWindow = new LoginWindow(obj, programName);
		loginWindow.setVisible(true);
		synchronized (obj) {
			try {
				// An interrupt ends the wait early, and username and password may then still be
				// null.
				obj.wait();
			} catch (InterruptedException e1) {
				Log.exception(e1);
			}
		}

		String username = loginWindow.getUsername();
		String password = loginWindow.getPassword();
		Login login = new Login();
		login.username = username;
		login.password = password;
		Log.normal("Username: " + username);
		try {
			// the file holds the password, so only its owner may read or write it
			File file = new File(Login.fileName);
			file.createNewFile();
			file.setReadable(false, false);
			file.setWritable(false, false);
			file.setReadable(true, true);
			file.setWritable(true, true);
			SerializeObject.save(login, file);
		} catch (IOException e1) {
			Log.exception(e1);
		}

		return login;
	}
}
