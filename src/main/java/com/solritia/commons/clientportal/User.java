/*
 * Holds a username and password set by the two-argument constructor; the no-argument one leaves
 * both null, and there are no setters.
 */
package com.solritia.commons.clientportal;

/**
 * The credentials sent to the client portal.
 */
public class User {
	private String username;
	private String password;

	public User() {
	}

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
